/*
 * Checks how ObserverManager's onError reacts to each error type on an open screen, and that
 * DisposableManager still works after it has been disposed. One observer gets four errors in turn,
 * and each step reads the newest dialog or toast Robolectric recorded.
 */
package com.obtatix.evlatec.utilities

import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import com.obtatix.evlatec.R
import com.obtatix.evlatec.about.AboutActivity
import com.obtatix.evlatec.exceptions.EvlatecException
import com.obtatix.evlatec.exceptions.InternetException
import com.obtatix.evlatec.exceptions.SessionException
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.session.SessionManager
import com.obtatix.evlatec.session.UserPreferences
import io.reactivex.disposables.Disposables
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ObserverManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachKindOfErrorReachesTheUserItsOwnWay() {
        val screen = launch(AboutActivity.newIntent(app))
        // An empty subclass is enough, since only the inherited onError is exercised.
        val observer = object : ObserverManager<Any>(screen) {}
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

        // EvlatecException shows its own message in a dialog the user cannot cancel.
        observer.onError(EvlatecException("La ruta 7 no es de la ciudad 1"))
        assertTrue(dialog().isShowing)
        assertEquals("La ruta 7 no es de la ciudad 1", shadowOf(dialog()).message)
        assertFalse(shadowOf(dialog()).isCancelable)

        // A saved city and a login session give the session error something to clear.
        saveCity()
        SessionManager(app).createLoginSession(3, "Ana", "ana@example.com", "token")
        // SessionException logs out, clears the saved city and shows the expired-session toast.
        observer.onError(SessionException("401"))
        assertFalse(SessionManager(app).isLoggedIn())
        assertNull(UserPreferences(app).getCityPreferences())
        assertEquals(app.getString(R.string.expired_session), ShadowToast.getTextOfLatestToast())

        observer.onError(InternetException("offline"))
        assertEquals(app.getString(R.string.no_conexion), shadowOf(dialog()).title)
        // The no-connection dialog's positive button opens system settings. Idling lets the
        // click's work run before the started activity is read.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        // An IOException gets the no-services toast.
        observer.onError(IOException("reset"))
        assertEquals(app.getString(R.string.no_available_services), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun disposableManagerTakesNewSubscriptionsAfterDispose() {
        val first = Disposables.empty()
        DisposableManager.add(first)
        DisposableManager.dispose()
        assertTrue(first.isDisposed)

        val second = Disposables.empty()
        DisposableManager.add(second)
        // A disposed RxJava CompositeDisposable disposes anything added later. This manager
        // instead keeps new subscriptions live after dispose and disposes them on the next call.
        assertFalse(second.isDisposed)
        DisposableManager.dispose()
        assertTrue(second.isDisposed)
    }
}
