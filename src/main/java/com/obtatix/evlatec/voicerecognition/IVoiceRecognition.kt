/*
 * Callback through which a voice recognition result reaches its host as text.
 */
package com.obtatix.evlatec.voicerecognition

interface IVoiceRecognition {
    fun voiceResult(result: String)
}
