/*
 * Lets the user pick a point by panning a map and returns the reverse-geocoded result to the
 * calling activity. onCreate requests the map asynchronously, reads the marker label from the
 * extras to set the title and icon, and caches the last known device location when fine-location
 * permission is granted. onMapReady stores the map and moves the camera to the saved city. A tap
 * on the use-this-location button starts an AddressAsycnTask on the camera's center; its listener
 * puts the MarkerViewModel in the result intent and finishes. onPause and back navigation cancel a
 * running lookup.
 */
package com.obtatix.evlatec.locationmap

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.DEFAULT_ZOOM
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.evlatec.USER_LOCATION_ZOOM
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.AddressAsycnTask
import com.obtatix.evlatec.utilities.DisposableManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton

class LocationFromMapActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Label read from the CHOOSE_MARKER extra, used in the toolbar title and compared with the
     * origin string; it stays null when that extra is absent.
     */
    private var chooseMarker: String? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Null until onMapReady runs; the lookup button and showUserLocation both check it first.
     */
    var googleMap: GoogleMap? = null
    /**
     * The pending lookup; while it is non-null, further taps on the use-this-location button start
     * nothing.
     */
    var addressAsycnTask: AddressAsycnTask? = null
    /**
     * Set only by the last-location success callback, so it stays null without permission or
     * without a cached fix, and then the locate button does nothing.
     */
    private var userLocation: LatLng? = null
    private lateinit var userPreferences: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_from_map)

        userPreferences = UserPreferences(this)

        // getMapAsync later calls onMapReady on this activity, which is when googleMap becomes
        // usable.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?

        mapFragment!!.getMapAsync(this)

        val bundle = intent.extras
        if (bundle != null && bundle.containsKey(CHOOSE_MARKER)) {
            chooseMarker = bundle.getString(CHOOSE_MARKER)

            val mToolbar = findViewById<Toolbar>(R.id.toolbar)
            mToolbar.title = getString(R.string.choose_location_from_map, chooseMarker)

            // Any label other than the origin string, including a missing one, gets the end icon.
            if (chooseMarker.equals(getString(R.string.origin))) {
                findViewById<ImageView>(R.id.marker_image)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_start
                        )
                    )
            } else {
                findViewById<ImageView>(R.id.marker_image)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_end
                        )
                    )
            }
        }

        // The up arrow enabled here is routed through onSupportNavigateUp to onBackPressed.
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        val userLocationFromMapButton = findViewById<FloatingActionButton>(R.id.user_location_from_map_button)
        userLocationFromMapButton
            .setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showUserLocation()
            }

        })


        // Without fine-location permission, fusedLocationClient is never initialized; it is used
        // only inside this block, so nothing else touches the lateinit field.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationClient.lastLocation
                .addOnSuccessListener(object  : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        userLocation = LatLng(location.latitude, location.longitude)
                    }
                }
            })
        }

        val useThisLocationButton = findViewById<Button>(R.id.use_this_location_button)
        useThisLocationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Taps are ignored while a lookup is pending or the map is not ready yet. onPause
                // clears the field, so a new lookup can start after resuming.
                if (addressAsycnTask == null && googleMap != null) {
                    addressAsycnTask = AddressAsycnTask(this@LocationFromMapActivity, object : AddressAsycnTask.OnAddressReadyListener {
                        override fun onAddressReady(markerViewModel: MarkerViewModel) {
                            val bundle = Bundle()
                            // The caller reads the model under MARKER_FROM_MAP; setResult must
                            // come before finish so RESULT_OK reaches it.
                            bundle.putSerializable(MARKER_FROM_MAP, markerViewModel)
                            val intent = Intent()
                            intent.putExtras(bundle)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    })
                    // The lookup uses the camera's current target, so the chosen point is wherever
                    // the user has panned the map.
                    addressAsycnTask!!.execute(googleMap!!.cameraPosition.target)
                }
            }
        })
    }

    /**
     * The activity finishes first, then a lookup that is still running is cancelled with
     * interruption.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (addressAsycnTask != null)
            if (!addressAsycnTask!!.isCancelled
                && addressAsycnTask!!.status == AsyncTask.Status.RUNNING)
                addressAsycnTask!!.cancel(true)
    }

    /**
     * Besides storing the map and centering it on the city, this turns on the location layer but
     * hides its built-in button, since the floating button handles recentering.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.let {
            this.googleMap = it
            setupCityLocation()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                it.isMyLocationEnabled = true
                it.uiSettings.isMyLocationButtonEnabled = false
            }
        }
    }

    /**
     * The toolbar up arrow behaves exactly like back, including cancelling a lookup.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Animates to the cached location at USER_LOCATION_ZOOM; it does nothing if either the
     * location or the map is still null.
     */
    private fun showUserLocation() {
        var locationUpdate = userLocation?.let { CameraUpdateFactory.newLatLngZoom(it, USER_LOCATION_ZOOM) }
        if (locationUpdate != null) {
            googleMap?.let {
                // No permission check is made here, but userLocation is only non-null when
                // permission was granted in onCreate.
                googleMap?.isMyLocationEnabled = true
                googleMap?.animateCamera(locationUpdate)
            }
        }
    }

    /**
     * Called only from onMapReady after googleMap is assigned, so the !! below holds; with no
     * saved city the camera stays at the map's default.
     */
    private fun setupCityLocation() {
        val city = userPreferences.getCityPreferences()
        city?.let {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                LatLng(city.latitude, city.longitude),
                DEFAULT_ZOOM)
            googleMap!!.moveCamera(cameraUpdate)
        }
    }

    override fun onPause() {
        super.onPause()

        DisposableManager.dispose()
        if (addressAsycnTask != null)
            if (!addressAsycnTask!!.isCancelled
                && addressAsycnTask!!.status == AsyncTask.Status.RUNNING)
                addressAsycnTask!!.cancel(true)
        // The field is cleared even when the task already finished, so after resuming the button
        // can start a fresh lookup.
        addressAsycnTask = null
    }

    companion object {
        /**
         * The intent has no CHOOSE_MARKER extra, so callers must add it to get a title and marker
         * icon.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, LocationFromMapActivity::class.java)
        }
    }
}
