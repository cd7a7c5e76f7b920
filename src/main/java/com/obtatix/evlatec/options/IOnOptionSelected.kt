/*
 * Callback through which the option list reports the option the user tapped.
 */
package com.obtatix.evlatec.options

interface IOnOptionSelected {
    fun optionSelected(optionViewModel: OptionViewModel)
}
