/*
 * Binds bus routes to list rows, with a name search and a multi-selection mode. setData keeps a
 * full list and a shown list of routes. BusRouteFilter searches the full list and hands its
 * matches back through setFilteredItems, and every row reads only the shown list. A tap opens a
 * route and logs a view hit, unless some shown route is already selected. A long press, or a tap
 * during selection, toggles selection through selectMultipleBusRoute, which reports each change to
 * IBusRoutesView.
 */
package com.obtatix.evlatec.busroutes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.session.UserPreferences

import de.hdodenhof.circleimageview.CircleImageView

class BusRouteAdapter (private val context: Context,
                       private val viewListener : IBusRoutesView)
    : RecyclerView.Adapter<BusRouteAdapter.ViewHolder>(), Filterable {

    /**
     * Full route list that the filter searches; null until setData is first called.
     */
    private var items : ArrayList<BusRouteViewModel>? = null
    /**
     * Routes the rows show: equal to items after setData, or the filter's matches after a search.
     */
    private var filteredItems : ArrayList<BusRouteViewModel>? = null

    fun setData(data: ArrayList<BusRouteViewModel>){
        // Both lists are copies of data, so later changes to the caller's list do not reach the
        // rows.
        items?.clear()
        items = ArrayList(data)
        filteredItems = ArrayList(data)
        notifyDataSetChanged()
    }

    /**
     * Keeps the given list itself, not a copy, after emptying the list shown before.
     */
    fun setFilteredItems(data: ArrayList<BusRouteViewModel>){
        filteredItems?.clear()
        filteredItems = data
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bus_route, parent, false))
    }

    override fun getItemCount(): Int {
        return filteredItems?.size ?: -1
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Needs setData or a filter result to have run first, because filteredItems is read with
        // !! and throws while it is null.
        val viewModel = filteredItems!![position]
        viewHolder.nameTextView.text = viewModel.name
        viewHolder.descriptionTextView.text = viewModel.description
        viewHolder.frequencyTextView.text = context.getString(R.string.frequency_minutes, viewModel.frequency)

        viewHolder.busRouteContainerConstraintLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // While any route is selected, a click toggles multi-selection instead of opening the route
                val hasSelected = filteredItems!!.any { it.selected }
                if (hasSelected) selectMultipleBusRoute(viewModel, viewHolder.busTypeContainerLinearLayout)
                else {
                    viewListener.selectBusRoute(viewModel)

                    // True when at least one service's description equals exactly "GPS"; a
                    // difference in case or spacing counts as no GPS.
                    val servicesWithGPS = viewModel.services.filter { it.description == "GPS" }.isNotEmpty()
                    val userPreferences = UserPreferences(context)

                    // Logs the route view with the route id as the value and the route name as the
                    // description; the GPS flag travels as a RouteExtra.
                    HitManager.Builder(context)
                        .setCategory(Categories.ROUTES)
                        .setAction(Actions.VIEW)
                        .setValue(viewModel.id.toString())
                        .setDescription(viewModel.name)
                        .setEvlatecId(userPreferences.getEvlatecId())
                        .setCity(userPreferences.getCityID().toString())
                        .setExtras(RouteExtra(servicesWithGPS))
                        .saveHitAfterGetLocation()
                }
            }
        })
        // A long press starts the multi-selection that the clicks above then toggle.
        viewHolder.busRouteContainerConstraintLayout.setOnLongClickListener {
            selectMultipleBusRoute(viewModel, viewHolder.busTypeContainerLinearLayout)
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            true
        }

        // Crops the image to fill the view, then rounds its corners with a 5 pixel radius.
        val busRequestOptions = RequestOptions()
            .transforms(CenterCrop(), RoundedCorners(5))

        Glide.with(context)
            .load(viewModel.busIcon)
            .apply(busRequestOptions)
            .into(viewHolder.busTypeImageView)

        // Recycled holders show the selection colour of the route bound now.
        (viewHolder.busTypeContainerLinearLayout.background.mutate() as GradientDrawable)
            .setColor(context.getColor(if (viewModel.selected) R.color.colorAccent else R.color.colorBorderLine))

        // Holders are recycled, so service icons from the previously bound route are removed
        // before new ones are added, and icons still loading for an earlier binding are dropped.
        viewHolder.servicesContainerLinearLayout.removeAllViews()
        // A fresh object for each binding. The load listeners compare the tag to it by reference,
        // so once the holder is bound again the tag holds a newer object and earlier loads no
        // longer match.
        val binding = Any()
        viewHolder.servicesContainerLinearLayout.tag = binding
        viewModel.services.forEach {
            val circleImageView = CircleImageView(context)
            // Dimensions are turned into whole pixels, and toInt truncates, so for example 23.6 px
            // becomes 23.
            val servicesSize = context.resources.getDimension(R.dimen.service_size).toInt()
            val servicesSpacing = context.resources.getDimension(R.dimen.padding_size_tiny).toInt()
            val layoutParamsServices = LinearLayout.LayoutParams(servicesSize, servicesSize).apply {
                // Each icon gets spacing on its left, top and right, but none below.
                setMargins(servicesSpacing, servicesSpacing, servicesSpacing, 0)
            }

            circleImageView.layoutParams = layoutParamsServices

            val servicesRequestOptions = RequestOptions()
                .transforms(CenterCrop(), RoundedCorners(5))

            Glide.with(context)
                .asBitmap()
                .load(it.icon)
                .apply(servicesRequestOptions)
                .listener(object : RequestListener<Bitmap> {
                    // Returning true marks the failure as handled, so the target shows no error
                    // image and the icon is never added; a service whose image fails is left out
                    // of the row.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {

                        return true
                    }

                    // The service icon is only added to the container once its image has loaded
                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true below stops Glide from setting the bitmap on the target,
                        // so it is set here by hand.
                        circleImageView.setImageBitmap(resource)
                        // Icons are appended in the order their images finish loading, which can
                        // differ from the order of the services.
                        if (viewHolder.servicesContainerLinearLayout.tag === binding) viewHolder.servicesContainerLinearLayout.addView(circleImageView)
                        return true
                    }
                })
                .into(circleImageView)
        }
    }

    /**
     * Colours the background by the state before toggling: a selected route gets colorBorderLine,
     * an unselected one colorAccent. The background must be a GradientDrawable, or the cast
     * throws; it is mutated first so that other rows sharing its state keep their colour.
     */
    private fun selectMultipleBusRoute(busModel: BusRouteViewModel, viewBackground: LinearLayout) {
        if (busModel.selected) (viewBackground.background.mutate() as GradientDrawable)
            .setColor(context.getColor(R.color.colorBorderLine))
        else (viewBackground.background.mutate() as GradientDrawable)
            .setColor(context.getColor(R.color.colorAccent))

        // Toggled after the colouring and before the listener call, so the listener sees the new
        // state.
        busModel.selected = !busModel.selected

        viewListener.selectMultipleBusRoutes(busModel)
    }

    override fun getFilter(): Filter {
        // Each call builds a new filter over the current full list; before setData it gets an
        // empty list, so every search shows no rows.
        return BusRouteFilter(items ?: ArrayList(), this)
    }

    /**
     * Looks up each row view once per holder, so binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val nameTextView = view.findViewById<TextView>(R.id.route_name_text_view)
        val descriptionTextView = view.findViewById<TextView>(R.id.route_description_text_view)
        val busTypeImageView = view.findViewById<ImageView>(R.id.item_bus_type_image_view)
        val frequencyTextView = view.findViewById<TextView>(R.id.frequency_text_view)
        val busRouteContainerConstraintLayout = view.findViewById<ConstraintLayout>(R.id.item_bus_route_container_constraint_layout)
        val busTypeContainerLinearLayout = view.findViewById<LinearLayout>(R.id.bus_type_container)
        val servicesContainerLinearLayout = view.findViewById<LinearLayout>(R.id.services_container_linear_layout)
    }

    /**
     * Extra data on the route view hit that records whether the route offers a GPS service.
     */
    class RouteExtra(val hasGPS: Boolean)
}
