/*
 * Callbacks the option presenter uses to return loaded options and report outcomes.
 */
package com.obtatix.evlatec.options

import java.util.ArrayList

interface IOptionListDialog {
    fun onOptionsLoadedFromServer(options: ArrayList<OptionViewModel>)
    fun onReportSent()
    fun onReportSentError()
}
