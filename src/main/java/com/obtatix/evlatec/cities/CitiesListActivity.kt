/*
 * Lets the user choose a city. The presenter reloads the list each time the screen resumes.
 * Picking a row fades in the done button. Pressing it logs the choice, calls the presenter's
 * deleteAll, stores the city in UserPreferences, restarts at MainActivity and records an analytics
 * hit.
 */
package com.obtatix.evlatec.cities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.application.EvlatecAnalytics
import com.obtatix.evlatec.evlatec.DURATION_OF_ALPHA_ANIMATION
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager

import kotlinx.android.synthetic.main.activity_cities_list.*

class CitiesListActivity : AppCompatActivity(), ICitiesListView {

    //region Atrributes

    private lateinit var adapter: CitiesAdapter
    private lateinit var presenter: ICitiesPresenter
    // Set only by selectCity, which must have run before the done button handler reads it, since
    // an unset lateinit throws on access.
    private lateinit var cityViewModel: CityViewModel

    //endregion

    //region Activity Methods

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, CitiesListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cities_list)
        // The adapter is created before the presenter so that loadCities callbacks from the
        // presenter find it ready.
        adapter = CitiesAdapter(this, this)

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.setEmptyView(empty_text_view)
        recycler_view.setProgressDiaog(loading_progress_bar)
        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_view.adapter = adapter

        presenter = CitiesPresenter(this, this)

        done_button.setOnClickListener {

            val params = Bundle()
            params.putString("ciudad_seleccionada", cityViewModel.name)

            EvlatecAnalytics.logEvent(this, params, EvlatecAnalytics.Category.CITY)

            presenter.deleteAll()

            Toast.makeText(this, cityViewModel.name, Toast.LENGTH_SHORT).show()

            val preferences = UserPreferences(this)
            preferences.saveCityPreferences(cityViewModel)

            val intent = MainActivity.newIntent(this)
            // CLEAR_TASK together with NEW_TASK discards the existing task, so Back from
            // MainActivity does not return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

            finish()

            // finish() only schedules destruction, so this hit is still built and saved after the
            // activity is asked to close.
            HitManager.Builder(this)
                    .setCategory(Categories.CITY)
                    .setAction(Actions.SUBMIT)
                    .setValue(cityViewModel.id.toString())
                    .setDescription(cityViewModel.name)
                    .setEvlatecId(preferences.getEvlatecId())
                    .setCity(cityViewModel.id.toString())
                    .saveHitAfterGetLocation()
        }
    }

    //endregion

    //region ICitiesListView

    override fun loadCities(cities: ArrayList<CityViewModel>) {
        adapter.setCities(cities)
    }

    override fun selectCity(cityViewModel: CityViewModel) {
        this.cityViewModel = cityViewModel
        showDonebuttonAnimation()
    }

    private fun showDonebuttonAnimation() {
        // Only the first selection animates the button; later selections find it already visible
        // and leave it as is.
        if (done_button.visibility == View.GONE) {
            done_button.visibility = View.VISIBLE
            done_button.alpha = 0f
            done_button.animate().alpha(1f).setDuration(DURATION_OF_ALPHA_ANIMATION)
        }
    }

    //endregion

    // region Lifecycle

    override fun onResume() {
        super.onResume()
        // Reloading here pairs with the DisposableManager.dispose() call in onPause, so the
        // request is started again each time the screen returns.
        presenter.retreiveListOfCities()
    }

    override fun onPause() {
        super.onPause()
        DisposableManager.dispose()
    }

    //endregion
}
