package com.obtatix.evlatec.main

/**
 * Implemented by the main screen; its fragments and presenter call it.
 */
interface IMainView {
    fun requestUpdate(update: Boolean)
    fun startVoiceRecognition()
}
