/*
 * Shows the details of one bus route: its name and description come from the fragment arguments,
 * while schedule, fare, bus icon, stops and service icons arrive through loadBusRouteDetail. The
 * presenter is created in onCreate and asked for the route on every onResume, so each return to
 * the screen loads the detail again. In onPause, DisposableManager.dispose is called, which pairs
 * with the presenter adding its server subscription there. The report button opens an option
 * dialog for this route as a child fragment.
 */
package com.obtatix.evlatec.busroutedetail.information

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.obtatix.evlatec.R
import com.obtatix.evlatec.busroutes.BusRouteViewModel
import com.obtatix.evlatec.customviews.LoadingRecyclerView
import com.obtatix.evlatec.options.IOnOptionSelected
import com.obtatix.evlatec.options.OptionListDialog
import com.obtatix.evlatec.options.OptionViewModel
import com.obtatix.evlatec.utilities.DisposableManager

import de.hdodenhof.circleimageview.CircleImageView

class RouteDetailFragment : Fragment(),IRouteDetailView,
    IOnOptionSelected {

    /**
     * Created in onCreate with this fragment as its view, so it can be used only from then on.
     */
    private lateinit var presenter :IRouteDetailPresenter
    /**
     * Together with the next two fields, filled from the arguments in onCreate; without arguments
     * they keep 0 and empty strings.
     */
    private var routeId = 0
    private var routeName = ""
    private var routeDescription = ""
    /**
     * Passed to the report dialog as its option id; nothing here assigns it, so it stays 0.
     */
    private var REPORT_ROUTE_OPTION_ID = 0

    /**
     * Built in onCreate, so it already exists when onViewCreated attaches it to the list and when
     * loadBusRouteDetail passes it stops.
     */
    private lateinit var adapter : BusStopAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            routeId = it.getInt(ROUTE_ID)
            routeName = it.getString(BUS_NAME,"")
            routeDescription  = it.getString(ROUTE_DESCRIPTION,"")
        }
        // onCreate runs after the fragment is attached, so context is set here; the !! would throw
        // otherwise.
        presenter = RouteDetailPresenter(context!!,this)
        adapter = BusStopAdapter(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bus_route_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.name_text_view).text = routeName
        requireView().findViewById<TextView>(R.id.description_text_view).text = routeDescription

        requireView().findViewById<LoadingRecyclerView>(R.id.bus_stops_recycler_view).layoutManager = LinearLayoutManager(context!!)
        requireView().findViewById<LoadingRecyclerView>(R.id.bus_stops_recycler_view).setEmptyView(requireView().findViewById(R.id.empty_text_view))
        requireView().findViewById<LoadingRecyclerView>(R.id.bus_stops_recycler_view).setProgressDiaog(requireView().findViewById(R.id.loading_progress_bar))
        requireView().findViewById<LoadingRecyclerView>(R.id.bus_stops_recycler_view).adapter = adapter

        // A click only opens the report dialog; nothing is sent from here.
        requireView().findViewById<Button>(R.id.report_button).setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View?) {
                    reportRoute()
                }
            }
        )
    }

    /**
     * Can run twice for one onResume, first with the stored detail and then with the server
     * result. requireView throws unless the view exists.
     */
    override fun loadBusRouteDetail(busRouteViewModel: BusRouteViewModel) {
        requireView().findViewById<TextView>(R.id.time_detail_text_view).text = context!!.getString(R.string.start_and_end_time,busRouteViewModel.startTime,busRouteViewModel.endTime)
        // Uses the same minutes string as frequency, so the duration is shown as a number of
        // minutes.
        requireView().findViewById<TextView>(R.id.travel_time_text_view).text = context!!.getString(R.string.frequency_minutes,busRouteViewModel.duration)
        requireView().findViewById<TextView>(R.id.frequency_detail_text_view).text = context!!.getString(R.string.frequency_minutes,busRouteViewModel.frequency)
        requireView().findViewById<TextView>(R.id.fare_text_view).text = busRouteViewModel.fareFormat

        // Center crop, then corners rounded with a 5 pixel radius; the bus icon and every service
        // icon share these options.
        val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(5))
        Glide.with(context!!).load(busRouteViewModel.busIcon).apply(requestOptions).into(requireView().findViewById<ImageView>(R.id.bus_type_detail_image_view))
        // Clears the service icons added by an earlier call so a repeated load starts from an
        // empty row; icons still loading for that call are dropped by the tag.
        requireView().findViewById<LinearLayout>(R.id.services_detail_container_linear_layout).removeAllViews()
        // Marks the container with the model being shown; the identity check in onResourceReady
        // compares against it.
        requireView().findViewById<LinearLayout>(R.id.services_detail_container_linear_layout).tag = busRouteViewModel

        adapter.setData(busRouteViewModel.stops as ArrayList<BusStopViewModel>)

        busRouteViewModel.services.forEach {

            // One round image per service, square at service_detail_size with a small margin on
            // each side.
            val image = CircleImageView(context)

            // getDimension returns pixels as a float; toInt drops the fraction.
            val size = context!!.resources.getDimension(R.dimen.service_detail_size).toInt()
            val imageMargin = context!!.resources.getDimension(R.dimen.padding_size_small).toInt()
            var layoutParams = LinearLayout.LayoutParams(size,size)
            // Margins are left and right only, so icons sit spaced in one horizontal row.
            layoutParams.setMargins(imageMargin,0,imageMargin,0)
            image.layoutParams = layoutParams

            // The service icon is only added to the container once its bitmap has loaded
            Glide.with(context!!).asBitmap().load(it.icon).apply(requestOptions)
                .listener(object : RequestListener<Bitmap> {
                    // Returning true marks the failure as handled, so Glide sets no error image; a
                    // failed icon's view is never added.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return true
                    }

                    // Returning true stops Glide from setting the bitmap on the target, which is
                    // why the line below sets it by hand.
                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        image.setImageBitmap(resource)
                        // The view is gone once the user has left the screen.
                        val container = view?.findViewById<LinearLayout>(R.id.services_detail_container_linear_layout)
                        // Icons are added in the order their bitmaps finish loading, so the row
                        // can differ from the order of the services list.
                        if (container?.tag === busRouteViewModel) container.addView(image)
                        return true
                    }
                })
                .into(image)
        }
    }

    /**
     * The dialog gets the route id as a string and is shown with an empty tag in the child
     * fragment manager.
     */
    fun reportRoute(){
        val fragmentManager =childFragmentManager
        OptionListDialog.newInstance(getString(R.string.report_route),getString(R.string.route_problems),REPORT_ROUTE_OPTION_ID,routeId.toString()).show(fragmentManager,"")
    }

    override fun optionSelected(optionViewModel: OptionViewModel) {
        TODO("not implemented")
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, after onViewCreated, so the view exists for the first
        // loadBusRouteDetail call.
        presenter.getRouteDetail(routeId)
    }

    override fun onPause() {
        super.onPause()
        DisposableManager.dispose()
    }

    companion object {

        /**
         * Stores the route under the keys declared below; onCreate reads them back with the same
         * keys.
         */
        @JvmStatic
        fun newInstance(routeId: Int, name: String, description: String) =
            RouteDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ROUTE_ID, routeId)
                    putString(BUS_NAME,name)
                    putString(ROUTE_DESCRIPTION,description)
                }
            }
    }
}
/**
 * These keys are shared by newInstance and onCreate, so changing one on only one side loses that
 * value.
 */
private const val ROUTE_ID = "ROUTE_ID"
private const val BUS_NAME = "busName"
private const val ROUTE_DESCRIPTION = "routeDescription"
