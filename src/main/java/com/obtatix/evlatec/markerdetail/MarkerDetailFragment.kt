/*
 * Shows a detail panel for the selected map marker and slides a host-activity view, whose id
 * arrives in the fragment arguments, in and out. showMarkerInfo dispatches by marker type: company
 * and place markers go to the presenter, which looks them up in Realm and calls back
 * loadMarkerView, while EVLATEC and ADDRESS markers are drawn at once from their name and address.
 * Each display saves a view hit, and company markers with promotions also start a fetch whose
 * result loadPromotions shows in a pager with a dots indicator. isShowing stops the slide-in from
 * replaying, and pending subscriptions are disposed on each new selection and on pause.
 */
package com.obtatix.evlatec.markerdetail

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.application.EvlatecAnalytics
import com.obtatix.evlatec.evlatec.CompanyViewModel
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.evlatec.PlaceViewModel
import com.obtatix.evlatec.searchroute.HOW_TO_GET_TO
import com.obtatix.evlatec.searchroute.SearchRouteActivity
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

import de.hdodenhof.circleimageview.CircleImageView


/**
 * Argument key under which newInstance stores the id of the activity view to animate; onCreate
 * reads it back.
 */
private const val VIEW = "view"

/**
 * This class is in charge of displaying any information from the selected marker in the map
 */
class MarkerDetailFragment : Fragment(), IMarkerDetailView {
    /**
     * Created in onCreate with this fragment as its view, so results come back through
     * loadMarkerView and loadPromotions.
     */
    private lateinit var presenter: IMarkerDetailPresenter
    /**
     * Lives in the host activity's hierarchy, not in this fragment's layout; it stays null until
     * onViewCreated looks it up by viewId.
     */
    private var viewToAnimate: View? = null
    private lateinit var viewPager : ViewPager
    private lateinit var adapter: PromotionAdapter
    /**
     * Set by showMarkerInfo. The route button's listener reads it at click time, so the button
     * always acts on the latest selection.
     */
    private lateinit var marker : MarkerViewModel

    private lateinit var dotsIndicator : WormDotsIndicator

    /**
     * Null only when the fragment has no arguments, in which case onViewCreated throws; arguments
     * without the key yield 0.
     */
    private var viewId : Int? = null

    /**
     * True from slideUp until slideDown. The show methods check it so that a second selection
     * while the panel is open only updates the content.
     */
    private var isShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            viewId = it.getInt(VIEW)
        }

        // context is non-null here because onCreate runs after the fragment is attached.
        presenter = MarkerDetailPresenter(context!!, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_marker_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Searched in the activity, not in view, because the animated panel belongs to the host
        // layout.
        viewToAnimate = activity!!.findViewById(viewId!!)
        viewPager = view.findViewById(R.id.promotions_view_pager)

        dotsIndicator = view.findViewById<WormDotsIndicator>(R.id.promotion_indicator)
    }

    /**
     * Makes the panel visible and translates it from its own height below its place up to 0 over
     * 500 ms; for example, a 300 px view starts 300 px lower. It then (re)installs the route
     * button's listener.
     */
    private fun slideUp() {
        isShowing = true
        with(viewToAnimate!!){
            this.visibility = View.VISIBLE
            val animate = TranslateAnimation(
                0f,  // fromXDelta
                0f,  // toXDelta
                height.toFloat(),  // fromYDelta
                0f
            )                // toYDelta
            animate.duration = 500
            // fillAfter keeps the final translation after the animation ends; without it the view
            // would jump back to its start offset.
            animate.fillAfter = true
            this.startAnimation(animate)
        }

        // setOnClickListener replaces any earlier listener, so repeated slide-ups leave one
        // listener, not a stack.
        view!!.findViewById<Button>(R.id.how_to_get_button).setOnClickListener {

            val bundle : Bundle = Bundle()

            // Analytics records the address for EVLATEC markers and the name for all other types.
            bundle.putString("como_llegar_desde_marcador", if(marker.markerType == MarkerType.EVLATEC){
                marker.address
            } else {
                marker.name
            })

            EvlatecAnalytics.logEvent(context!!,
                bundle,
                EvlatecAnalytics.Category.SEARCH_ROUTE)

            // A reduced copy of the marker with only name, address, position and type is passed to
            // the route screen under HOW_TO_GET_TO.
            val markerViewModel = MarkerViewModel(marker.name, marker.address, marker.getPosition(), marker.markerType)
            startActivity(SearchRouteActivity.newIntent(context!!).putExtra(HOW_TO_GET_TO, markerViewModel))
        }
    }

    /**
     * Reverse of slideUp: moves the panel from 0 down by its height. Visibility stays VISIBLE, and
     * fillAfter keeps it parked off its place. isShowing is cleared as soon as the animation
     * starts, not when it ends.
     */
    private fun slideDown() {
        with(viewToAnimate!!) {
            val animate = TranslateAnimation(
                0f,  // fromXDelta
                0f,  // toXDelta
                0f,  // fromYDelta
                height.toFloat()
            ) // toYDelta
            animate.duration = 500
            animate.fillAfter = true
            this.startAnimation(animate)
        }

        isShowing = false

    }

    /**
     * Needs the fragment view's window token, so it may only run after onCreateView.
     */
    private fun hideKeyboard() {
        val imm : InputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    }

    /**
     * Records a marker-view hit with the marker id as value, its name as description, the user's
     * id and city from UserPreferences, and a MarkerExtra with type and promotion flag.
     */
    private fun saveHit(markerId : String, markerName : String, markerType: MarkerType, hasPromotions : Boolean){
        val prefs : UserPreferences = UserPreferences(context!!)

        HitManager.Builder(context!!)
            .setCategory(Categories.MARKER)
            .setAction(Actions.VIEW)
            .setValue(markerId)
            .setDescription(markerName)
            .setEvlatecId(prefs.getEvlatecId())
            .setCity(prefs.getCityID().toString())
            .setExtras(MarkerExtra(markerType, hasPromotions))
            .saveHitAfterGetLocation()
    }

    /**
     * Company layout: hides the place icon container and shows the circular company image with a
     * primary-colour border. It slides the panel in if it is hidden and asks for promotions only
     * when the company reports having them.
     */
    private fun showMarketView(companyViewModel : CompanyViewModel) {

        val bundle : Bundle = Bundle()
        bundle.putString("sucursal_seleccionada", companyViewModel.name)

        EvlatecAnalytics.logEvent(context!!,
            bundle,
            EvlatecAnalytics.Category.MARKER)

        view!!.findViewById<LinearLayout>(R.id.image_place_container_constraint_layout).visibility = View.GONE
        view!!.findViewById<CircleImageView>(R.id.marker_image_view).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.marker_name_text_view).text = companyViewModel.name
        view!!.findViewById<TextView>(R.id.marker_address_text_view).text = companyViewModel.address

        view!!.findViewById<CircleImageView>(R.id.marker_image_view).borderColor = context!!.getColor(R.color.colorPrimary)

        // Glide's RoundedCorners radius is in pixels, applied after the center crop.
        val requestOptions: RequestOptions = RequestOptions()
            .transforms(CenterCrop(), RoundedCorners(5))

        // Tying the load to the application context keeps it outside this fragment's lifecycle.
        Glide.with(activity!!.applicationContext)
            .load(companyViewModel.image)
            .apply(requestOptions)
            .into(view!!.findViewById<CircleImageView>(R.id.marker_image_view))

        if(isShowing.not()){
            slideUp()
        }


        // Asynchronous; the list arrives later through loadPromotions. Without promotions the
        // layout stays hidden, as showMarkerInfo left it.
        if(companyViewModel.hasPromotions) {
            presenter.retreiveListOfPromotions(companyViewModel.id)
        }

        saveHit(companyViewModel.id.toString(), companyViewModel.name, MarkerType.COMPANY, companyViewModel.hasPromotions)
    }

    /**
     * Does nothing for a null place. The same bundle is logged under both the PLACE and MARKER
     * categories, and the place icon container replaces the circular image.
     */
    private fun showPlaceView(placeViewModel: PlaceViewModel?) {

        if (placeViewModel != null) {
            val bundle : Bundle = Bundle()
            bundle.putString("lugar_seleccionada", placeViewModel.name)

            EvlatecAnalytics.logEvent(context!!,
                bundle,
                EvlatecAnalytics.Category.PLACE)

            EvlatecAnalytics.logEvent(context!!,
                bundle,
                EvlatecAnalytics.Category.MARKER)

            view!!.findViewById<LinearLayout>(R.id.image_place_container_constraint_layout).visibility = View.VISIBLE
            view!!.findViewById<CircleImageView>(R.id.marker_image_view).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.marker_name_text_view).text = placeViewModel.name
            view!!.findViewById<TextView>(R.id.marker_address_text_view).text = placeViewModel.address
            view!!.findViewById<CircleImageView>(R.id.marker_image_view).borderColor = context!!.getColor(R.color.colorPlace)
            view!!.findViewById<CircleImageView>(R.id.marker_image_view).setFillColor(ContextCompat.getColor(context!!, R.color.colorPlace))

            // Defaults to the park icon. Types 1 to 8 choose a specific icon, and any other value
            // keeps the default; e.g. type 3 gives education and type 9 gives park.
            var drawable : Drawable? = ContextCompat.getDrawable(context!!, R.drawable.place_park)

            when(placeViewModel.type){
                1 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_food)
                2 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_tourism)
                3 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_education)
                4 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_health)
                5 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_sport)
                6 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_art)
                7 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_government)
                8 -> drawable = ContextCompat.getDrawable(context!!, R.drawable.place_park)
            }

            view!!.findViewById<ImageView>(R.id.place_image_view).setImageDrawable(drawable)

            if(isShowing.not()){
                slideUp()
            }


            // Places are always recorded as having no promotions.
            saveHit(placeViewModel.id.toString(), placeViewModel.name, MarkerType.PLACE, false)
        }
    }

    /**
     * Shared by EVLATEC and ADDRESS markers. It hides the keyboard, hides the promotions and place
     * icon, and shows the app icon tinted white on a primary-colour fill. No analytics event is
     * logged here, only a hit.
     */
    private fun showEvlatecView(name : String, address : String){
        val imm : InputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        view!!.findViewById<ConstraintLayout>(R.id.promotions_layout).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.image_place_container_constraint_layout).visibility = View.GONE
        view!!.findViewById<CircleImageView>(R.id.marker_image_view).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.marker_name_text_view).text = name
        view!!.findViewById<TextView>(R.id.marker_address_text_view).text = address
        view!!.findViewById<CircleImageView>(R.id.marker_image_view).borderColor = ContextCompat.getColor(context!!, R.color.colorPrimary)
        view!!.findViewById<CircleImageView>(R.id.marker_image_view).setFillColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
        view!!.findViewById<CircleImageView>(R.id.marker_image_view).setColorFilter(ContextCompat.getColor(context!!, android.R.color.white))
        view!!.findViewById<CircleImageView>(R.id.marker_image_view).setImageDrawable(context!!.getDrawable(R.drawable.ic_evlatec))


        if(isShowing.not()) {
            slideUp()
        }

        // These markers have no id, so "0" is sent, with the address as the description. ADDRESS
        // markers are also recorded as EVLATEC.
        saveHit("0", address, MarkerType.EVLATEC, false)
    }

    /**
     * Call this function to set up the view with information contained in the [MarkerViewModel]
     */
    fun showMarkerInfo(markerView: MarkerViewModel){
        // Stored before anything else so the route button uses this selection.
        this.marker = markerView
        hideKeyboard()

        // Clears the subscriptions registered with DisposableManager, so a promotion fetch still
        // running for an earlier company cannot fill in this one.
        DisposableManager.dispose()
        // Hidden up front; only loadPromotions with a non-empty list shows it again.
        view!!.findViewById<ConstraintLayout>(R.id.promotions_layout).visibility = View.GONE

        val markerType = markerView.markerType
        // COMPANY and PLACE details come from the presenter. EVLATEC and ADDRESS are shown
        // straight from the marker's own name and address.
        when (markerType){
            // The presenter reads Realm synchronously and calls loadMarkerView before returning.
            // If no row matches, nothing is shown and the panel keeps its previous content.
            MarkerType.COMPANY -> {
                presenter.retreiveMarketData(markerView.id)
            }

            MarkerType.PLACE -> {

                presenter.retreivePlaceData(markerView.id)

            }

            MarkerType.EVLATEC -> {
                showEvlatecView(markerView.name, markerView.address)
            }

            MarkerType.ADDRESS -> {
                showEvlatecView(markerView.name, markerView.address)
            }
            else -> {}
        }
    }

    /**
     * Hide the view if it is showing, if it is not it does nothing.
     */
    fun hideMarkerInfo(){
        // Nothing happens when the panel is already hidden, so repeated calls do not replay the
        // slide-down.
        if(isShowing){
            slideDown()
            isShowing = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops pending fetches while the fragment is out of the foreground, so no result reaches
        // it then.
        DisposableManager.dispose()
    }

    /**
     * Routes only PLACE and COMPANY markers; other types are ignored.
     */
    override fun loadMarkerView(marker: MarkerViewModel) {
        when(marker.markerType){
            MarkerType.PLACE -> showPlaceView(marker.placeModel)
            MarkerType.COMPANY -> showMarketView(marker.companyModel)
            else -> {}
        }
    }

    /**
     * An empty list, which the presenter also sends on error, leaves the promotions hidden. A
     * fresh adapter is built on each call.
     */
    override fun loadPromotions(promotions: ArrayList<PromotionViewModel>) {
        if(promotions.isNotEmpty()) {
            adapter = PromotionAdapter(context!!)
            viewPager.adapter = adapter
            view!!.findViewById<ConstraintLayout>(R.id.promotions_layout).visibility = View.VISIBLE
            adapter.setPromotions(promotions)
            dotsIndicator.setViewPager(viewPager)
            // A single promotion hides the dots but keeps their space, since INVISIBLE keeps
            // layout space; two or more show them.
            dotsIndicator.visibility = if(promotions.size == 1) View.INVISIBLE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         *
         * @param viewIdToAnimate: Int
         * @return A new instance of fragment MarkerDetailFragment.
         */
        @JvmStatic
        fun newInstance(viewIdToAnimate: Int) =
            MarkerDetailFragment().apply {
                // viewIdToAnimate is stored under VIEW for onCreate to read.
                arguments = Bundle().apply {
                    putInt(VIEW, viewIdToAnimate)
                }
            }
    }

    /**
     * Payload passed to setExtras by saveHit: marker type and whether it has promotions.
     */
    class MarkerExtra (val type: MarkerType, val hasPromotion : Boolean)
}
