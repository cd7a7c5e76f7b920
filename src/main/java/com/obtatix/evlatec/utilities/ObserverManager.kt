/*
 * Turns the outcome of an RxJava stream into feedback for the user, logging each stage under one
 * tag. onError picks the reaction by exception type. An EvlatecException shows its own message in
 * a dialog. A SessionException logs the user out through SessionManager and shows a toast. An
 * InternetException opens a dialog that leads to the system settings. Any other error shows a
 * generic toast. The class is open and onNext only logs, so a subclass can override onNext to use
 * the emitted values. The given context builds every dialog, toast and SessionManager.
 */
package com.obtatix.evlatec.utilities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import com.obtatix.evlatec.R
import com.obtatix.evlatec.exceptions.EvlatecException
import com.obtatix.evlatec.exceptions.InternetException
import com.obtatix.evlatec.exceptions.SessionException
import com.obtatix.evlatec.session.SessionManager
import io.reactivex.observers.ResourceObserver

private const val TAG: String = "observer_tag"

/**
 * Clase que maneja las respuestas obtenidas y las excepciones que pueden ocurrir en la llamada al servicio rest.
 * Tiene en cuenta la excepción Propia de evlatec, la excepción de seguridad y la excepción de conexión a internet.
 * Permite mostrar un showtoast, un alertdialog o el cierre de  sesión según sea la caso.
 */
open class ObserverManager<T>(private val context: Context) : ResourceObserver<T>() {

    override fun onStart() {
        Log.i(TAG, "Observer started")
    }

    override fun onNext(t: T) {
        Log.i(TAG, "Observer finish")
    }

    /**
     * Carries the same API requirement as showNoInternetConectionMessage, which it calls.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onError(throwable: Throwable) {
        Log.e(TAG, "Observer error ${throwable.message}")

        when (throwable) {
            is EvlatecException -> {
                // An EvlatecException must carry a non-null message, since the next line asserts
                // it with !!.
                val message = throwable.message
                showMessage(message!!)
            }
            is SessionException -> closeSesion()
            is InternetException -> showNoInternetConectionMessage()
            else -> Toast.makeText(
                context,
                context.getString(R.string.no_available_services),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onComplete() {
        Log.i(TAG, "Observer completed")
    }

    private fun closeSesion() {
        // The session is cleared before the expiry toast appears, so the toast reports a logout
        // that has already happened.
        SessionManager(context).logoutUser()
        Toast.makeText(context, context.getString(R.string.expired_session), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * The dialog cannot be cancelled, so only the accept button closes it.
     */
    private fun showMessage(message: String) {
        AlertDialog.Builder(context, R.style.DialogMessageTheme)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.accept) { _, _ ->

            }
            .create()
            .show()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showNoInternetConectionMessage() {
        AlertDialog.Builder(context, R.style.DialogMessageTheme)
            .setTitle(R.string.no_conexion)
            .setMessage(R.string.no_internet_message)
            .setCancelable(false)
            .setPositiveButton(R.string.go_to_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_SETTINGS)
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            .create()
            .show()
    }
}
