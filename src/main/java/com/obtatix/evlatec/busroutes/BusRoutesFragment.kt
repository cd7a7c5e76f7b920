/*
 * Shows the bus routes of one city in a searchable list, where the user can open one route or mark
 * several. onCreate builds the presenter and adapter from the city id in the arguments. onResume
 * asks the presenter for routes, and they reach the adapter through loadBusRoutes. Search text
 * drives the adapter's filter, and the adapter calls back selectBusRoute or
 * selectMultipleBusRoutes. The second callback keeps selectedRoutes in step with a fading done
 * button.
 */
package com.obtatix.evlatec.busroutes

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.application.EvlatecAnalytics
import com.obtatix.evlatec.busroutedetail.BusRouteDetailActivity
import com.obtatix.evlatec.cities.BusRoutesPresenter
import com.obtatix.evlatec.evlatec.DURATION_OF_ALPHA_ANIMATION
import com.obtatix.evlatec.main.IMainView
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.utilities.DisposableManager
import kotlinx.android.synthetic.main.fragment_bus_routes.view.*

private const val CITY_ID = "cityId"

class BusRoutesFragment : Fragment(), IBusRoutesView, SearchView.OnQueryTextListener {

  private var mainListener: IMainView? = null

  private lateinit var presenter: IBusRoutesPresenter
  private lateinit var adapter: BusRouteAdapter

  private var cityId: Int? = null
  /**
   * Routes the user has marked. Its size alone decides whether the done button shows: 0 hides it,
   * 1 or more shows it.
   */
  private val selectedRoutes = arrayListOf<BusRouteViewModel>()

  private var searchView: SearchView? = null

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.bus_route_menu, menu)

    val menuItem = menu.findItem(R.id.action_search)

    // The search service needs the host activity, so this runs only while the fragment is
    // attached.
    val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager

    if (menuItem != null) {

      searchView = (menuItem.actionView as SearchView).apply {
        setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        queryHint = this@BusRoutesFragment.context!!.getString(R.string.search_bus_route)
        setOnQueryTextListener(this@BusRoutesFragment)
      }

    }

    super.onCreateOptionsMenu(menu, inflater)
  }

  /**
   * Submit and change both pass the text to the adapter's filter, so the list narrows with each
   * keystroke.
   */
  override fun onQueryTextSubmit(query: String?): Boolean {
    adapter.filter.filter(query)
    return true
  }

  override fun onQueryTextChange(query: String?): Boolean {
    adapter.filter.filter(query)
    return true
  }

  private fun showDoneButton() {
    // The button fades in only when it is GONE, so repeated selections don't restart the
    // animation.
    if (requireView().done_button.visibility == View.GONE) {
      requireView().done_button.visibility = View.VISIBLE
      requireView().done_button.alpha = 0f
      requireView().done_button
          .animate()
          .alpha(1f)
          .setDuration(DURATION_OF_ALPHA_ANIMATION)
    }
  }

  private fun hideDoneButton() {
    // The button fades out only when it is VISIBLE, so repeated deselections are ignored.
    if (requireView().done_button.visibility == View.VISIBLE) {
      requireView().done_button.alpha = 1f
      // Fade out first, then remove the button from the layout
      requireView().done_button
          .animate()
          .alpha(0f)
          .withEndAction {
            requireView().done_button.visibility = View.GONE
          }
          .setDuration(DURATION_OF_ALPHA_ANIMATION)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // cityId stays null without arguments, and onResume then fetches nothing.
    arguments?.let {
      cityId = it.getInt(CITY_ID)
    }
    // Both collaborators get this fragment as their callback target, so their results come back
    // through the IBusRoutesView methods.
    presenter = BusRoutesPresenter(context = context!!, iBusRoutesView = this)
    adapter = BusRouteAdapter(context = context!!, viewListener = this)
    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? =
      inflater.inflate(R.layout.fragment_bus_routes, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().toolbar.title = getString(R.string.routes)
    (activity as MainActivity).setupToolbar(requireView().toolbar)
    requireView().recycler_view.apply {
      layoutManager = LinearLayoutManager(this@BusRoutesFragment.context!!)
      // The recycler view gets the empty-state text and progress bar from this layout.
      setEmptyView(requireView().empty_text_view)
      setProgressDiaog(requireView().loading_progress_bar)
      addItemDecoration(
          DividerItemDecoration(this@BusRoutesFragment.context!!, DividerItemDecoration.VERTICAL))
      setAdapter(this@BusRoutesFragment.adapter)
    }
  }

  override fun loadBusRoutes(busRoutes: ArrayList<BusRouteViewModel>) {
    adapter.setData(data = busRoutes)
  }

  override fun onDetach() {
    super.onDetach()
    mainListener = null
  }

  /**
   * The host context must implement IMainView, or attaching throws.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is IMainView) {
      mainListener = context
    } else {
      throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }
  }

  /**
   * Logs the chosen route's name, then opens its detail screen with id, name and description. It
   * then clears and collapses the search view.
   */
  override fun selectBusRoute(busRoute: BusRouteViewModel) {
    val data = Bundle()
    data.putString("ruta_seleccionada", busRoute.name)
    EvlatecAnalytics.logEvent(context = context!!,
        data = data,
        category = EvlatecAnalytics.Category.BUS_ROUTE)
    startActivity(BusRouteDetailActivity.newIntent(context = context!!,
        routeId = busRoute.id, name = busRoute.name,
        description = busRoute.description))
    // Assumes onCreateOptionsMenu has already set searchView.
    searchView!!.setQuery("", false)
    searchView!!.isIconified = true
  }

  /**
   * The adapter flips busRoute.selected before calling here. For example, marking two routes gives
   * size 2 and shows the button, and unmarking both gives size 0 and hides it.
   */
  override fun selectMultipleBusRoutes(busRoute: BusRouteViewModel) {
    if (busRoute.selected) {
      selectedRoutes.add(busRoute)
    } else {
      selectedRoutes.remove(busRoute)
    }
    if (selectedRoutes.size > 0) {
      showDoneButton()
    } else {
      hideDoneButton()
    }
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so the list is requested again after each pause.
    if (cityId != null) {
      presenter.retreiveListOfBusRoutes(cityId = cityId!!)
    }
  }

  override fun onPause() {
    super.onPause()
    // Pairs with onResume: whatever DisposableManager holds is disposed while the screen is
    // paused.
    DisposableManager.dispose()
  }

  companion object {
    @JvmStatic
    fun newInstance(cityId: Int) =
        BusRoutesFragment().apply {
          arguments = Bundle().apply {
            putInt(CITY_ID, cityId)
          }
        }
  }
}
