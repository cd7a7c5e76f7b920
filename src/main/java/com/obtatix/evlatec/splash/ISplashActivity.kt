package com.obtatix.evlatec.splash

/**
 * Outcome of generateEvlatecId. Both results continue to the next screen.
 */
interface ISplashActivity {
    fun evlatecIdGenerated(evlatecId: String)
    fun errorGeneratingEvlatecId()
}
