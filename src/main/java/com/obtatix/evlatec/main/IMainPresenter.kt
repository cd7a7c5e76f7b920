/*
 * Lets the main screen ask its presenter to check the app version.
 */
package com.obtatix.evlatec.main

interface IMainPresenter {
    fun checkForANewVersion(version: String)
}
