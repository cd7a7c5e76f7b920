/*
 * Loads the options for an id and sends a report built from the chosen option.
 */
package com.obtatix.evlatec.options

interface IOptionPresenter {
    fun getOptionList(id: Int)
    fun sendReport(id: Int, value: String, cityId: Int, identifyId: String)
}
