/*
 * Looks up a street address for one map coordinate off the main thread, while a loading dialog
 * with an animated image is shown. onPreExecute builds and shows the dialog, and doInBackground
 * stores the coordinate and geocodes it. onPostExecute hides the dialog and passes the listener a
 * marker built from the text and that stored coordinate. Cancelling only hides the dialog and does
 * not call the listener.
 */
package com.obtatix.evlatec.utilities

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.widget.ImageView

import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.main.MainActivity
import com.google.android.gms.maps.model.LatLng

import java.util.Locale

class AddressAsycnTask(
        private val context: Context,
        private val listener: OnAddressReadyListener
) : AsyncTask<LatLng, Void, String>() {

    /**
     * Set by doInBackground from the first parameter and read later by onPostExecute, so the task
     * must be run with one non-null coordinate.
     */
    private lateinit var location: LatLng
    private lateinit var loadingDialog: Dialog


    override fun onPreExecute() {
        super.onPreExecute()
        loadingDialog = MainActivity.createLoadingDialog(context)
        val view = loadingDialog.findViewById<ImageView>(R.id.image_view_bus)
        val animation = view.background as AnimationDrawable
        animation.start()
        loadingDialog.show()
    }

    /**
     * A geocoder error, a missing parameter or an empty result all give the same not-found string,
     * so onPostExecute receives text in every case.
     */
    override fun doInBackground(vararg params: LatLng?): String = try {
        location = params[0]!!
        val geocoder = Geocoder(context, Locale.getDefault())
        val addresses: List<Address> = geocoder.getFromLocation(location.latitude,
                location.longitude, 1)

        when {
            addresses.isNotEmpty() -> {
                val address: Address = addresses[0]
                StringBuilder().apply {
                    (0..address.maxAddressLineIndex).forEach {
                        append(address.getAddressLine(it)).append("\n")
                    }
                }.toString()
            }
            else -> context.getString(R.string.no_address_found)
        }

    } catch (e: Exception) {
        context.getString(R.string.no_address_found)
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // The dialog is stopped and dismissed only if it is still showing; the listener is called
        // either way.
        if (loadingDialog.isShowing) {
            val view = loadingDialog.findViewById<ImageView>(R.id.image_view_bus)
            val animation = view.background as AnimationDrawable
            animation.stop()
            loadingDialog.dismiss()
        }
        // The same text fills both strings of the marker, which is tagged as EVLATEC.
        listener.onAddressReady(MarkerViewModel(result!!, result, location, MarkerType.EVLATEC))
    }

    override fun onCancelled() {
        super.onCancelled()
        if (loadingDialog.isShowing) {
            val view = loadingDialog.findViewById<ImageView>(R.id.image_view_bus)
            val animation = view.background as AnimationDrawable
            animation.stop()
            loadingDialog.dismiss()
        }
    }

    interface OnAddressReadyListener {
        fun onAddressReady(markerViewModel: MarkerViewModel)
    }
}
