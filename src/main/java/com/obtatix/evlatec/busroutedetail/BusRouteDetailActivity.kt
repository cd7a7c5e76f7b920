/*
 * Shows one bus route's detail screen by reading the route id, name and description from the
 * launching intent and placing an information fragment and a map fragment into two layout
 * containers. newIntent writes the same three extra keys that onCreate reads back, so callers
 * should build the intent through it. The fragments are added only when the ROUTE_ID extra is
 * present; without it both containers stay empty. The toolbar's Up button goes through back
 * handling, so it behaves like the back key.
 */
package com.obtatix.evlatec.busroutedetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obtatix.evlatec.R
import com.obtatix.evlatec.busroutedetail.information.RouteDetailFragment
import com.obtatix.evlatec.busroutedetail.map.RouteMapFragment

class BusRouteDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_route_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.route_detail)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        val extras = intent.extras
        // Name and description fall back to an empty string when their extras are missing; only
        // the id key decides whether any fragment is shown.
        if (extras != null && extras.containsKey(ROUTE_ID)) {
            val routeId: Int = extras.getInt(ROUTE_ID, 0)
            val name: String = extras.getString(ROUTE_NAME, "")
            val description: String = extras.getString(ROUTE_DESCRIPTION, "")
            addRouteDetailFragment(routeId, name, description)
            addRouteMapFragment(routeId)
        }
    }

    private fun addRouteMapFragment(routeId: Int) {
        val routeMapFragment: Fragment = RouteMapFragment.newInstance(routeId)
        // replace swaps out any fragment already in the container instead of stacking a second
        // one. commitAllowingStateLoss does not throw if the state was already saved, but such a
        // commit can be lost on restore.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.route_map, routeMapFragment)
                .commitAllowingStateLoss()
    }

    private fun addRouteDetailFragment(routeId: Int, name: String, description: String) {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.route_detail, RouteDetailFragment.newInstance(routeId, name, description))
                .commitAllowingStateLoss()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks Up as handled after the back action has run.
        onBackPressed()
        return true
    }

    companion object {
        fun newIntent(context: Context, routeId: Int, name: String, description: String): Intent {
            val intent = Intent(context, BusRouteDetailActivity::class.java)
            intent.putExtra(ROUTE_ID, routeId)
            intent.putExtra(ROUTE_NAME, name)
            intent.putExtra(ROUTE_DESCRIPTION, description)
            return intent
        }
    }
}
