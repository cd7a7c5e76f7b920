/*
 * Opens the main screen with only location granted and presses the voice button twice. The first
 * time, the voice dialog asks for the microphone instead of listening. Once the grant comes back
 * it starts the recognizer, and a no-match error shows a toast and removes the dialog. The second
 * time the permission is held, so it listens at once.
 */
package com.obtatix.evlatec.voicerecognition

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import android.speech.SpeechRecognizer
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obtatix.evlatec.R
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.saveCity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceRecognitionFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun asksForTheMicrophoneWithoutPermissionElseListensAndAnErrorSaysNoAddressFound() {
        saveCity()
        // Only location is granted, so RECORD_AUDIO is still missing when the button is first
        // pressed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = launch(MainActivity.newIntent(app)) as AppCompatActivity
        fun openVoiceDialog(): ShadowSpeechRecognizer {
            main.findViewById<View>(R.id.evlatec_button).performClick()
            // Advances the looper clock 100 ms so the click's posted work runs before the newest
            // recognizer is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        }

        val recognizer = openVoiceDialog()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // There is no recognizer intent yet, because listening waits for the permission result.
        assertNull(recognizer.lastRecognizerIntent)
        // The system's prompt pauses the screen; the user grants the microphone there.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Hands the result back with the code and permissions of the recorded request, as the
        // system would after its prompt.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(recognizer.lastRecognizerIntent != null)
        // The reference is kept before the error, because a removed fragment is no longer found by
        // tag, while isAdded can still be read here.
        val voice = main.supportFragmentManager.findFragmentByTag("voice_recognition")!!
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.no_address_found), ShadowToast.getTextOfLatestToast())
        assertFalse(voice.isAdded)

        // With the permission, the dialog listens at once.
        assertTrue(openVoiceDialog().lastRecognizerIntent != null)
    }
}
