package com.obtatix.evlatec.splash

/**
 * Starts the evlatec id request; results arrive through ISplashActivity.
 */
interface ISplashPresenter {
    fun generateEvlatecId()
}
