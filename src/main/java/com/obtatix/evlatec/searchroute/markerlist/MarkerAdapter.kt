/*
 * Feeds a RecyclerView with search-result markers, picking one of four layouts per item from its
 * MarkerType and filling it according to that type. setData must run first, because it creates the
 * backing list that every other method reads; addLocationButton can then push an entry to the top.
 * getItemViewType groups marker types into layout kinds, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder dispatches to a load method, first by layout kind and then by
 * marker type. A tap on any bound row hands its MarkerViewModel to the IMarkerAdapter listener.
 */
package com.obtatix.evlatec.searchroute.markerlist

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel

class MarkerAdapter(private val context: Context, private val viewListener: IMarkerAdapter) : RecyclerView.Adapter<MarkerAdapter.ViewHolder>() {

    /**
     * Layout kinds returned by getItemViewType. RecyclerView keeps a separate holder pool per
     * value, so these only need to be distinct from one another.
     */
    private val GROUP_MARKER = 1
    private val UNIQUE_MARKER = 3
    private val HEADER = 4
    private val BOTTOM = 5

    /**
     * Null until setData runs, so the methods that read it with !! need setData to have been
     * called first.
     */
    private var items: ArrayList<MarkerViewModel>? = null

    fun setData(data: ArrayList<MarkerViewModel>) {
        // Clears the adapter's previous copy, then copies data, so later changes to the caller's
        // list don't reach the adapter without another setData.
        items?.clear()
        items = ArrayList(data)
        notifyDataSetChanged()
    }

    fun addLocationButton(location: MarkerViewModel) {
        // Index 0 puts the entry above every result. While items is still null, this has no
        // effect.
        items?.add(0, location)
        notifyDataSetChanged()
    }

    /**
     * Company, place, address and history share the group layout, while my-location and evlatec
     * share the unique one. Any type not listed maps to BOTTOM.
     */
    override fun getItemViewType(position: Int): Int {
        val model = items!![position]
        var type = BOTTOM
        when (model.markerType) {
            MarkerType.COMPANY -> type = GROUP_MARKER
            MarkerType.PLACE -> type = GROUP_MARKER
            MarkerType.ADDRESS -> type = GROUP_MARKER
            MarkerType.HISTORY -> type = GROUP_MARKER
            MarkerType.MY_LOCATION -> type = UNIQUE_MARKER
            MarkerType.EVLATEC -> type = UNIQUE_MARKER
            MarkerType.HEADER -> type = HEADER
            MarkerType.BOTTOM -> type = BOTTOM
            else -> {}
        }
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var viewHolder: ViewHolder?
        var view: View
        // item_bottom is inflated as the default, so BOTTOM and any other unmatched view type get
        // it. The branches below replace it for the three other kinds.
        view = LayoutInflater.from(context).inflate(R.layout.item_bottom, parent, false)
        viewHolder = ViewHolder(view)


        if (viewType == GROUP_MARKER) {
            view = LayoutInflater.from(context).inflate(R.layout.item_group_marker, parent, false)
            viewHolder = ViewHolder(view)
        } else if (viewType == UNIQUE_MARKER) {
            view = LayoutInflater.from(context).inflate(R.layout.item_unique_marker, parent, false)
            viewHolder = ViewHolder(view)
        } else if (viewType == HEADER) {
            view = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false)
            viewHolder = ViewHolder(view)
        }
        return viewHolder!!
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val viewModel = items!![position]

        // The holder's own view type picks the branch, and it matches what getItemViewType
        // returned for this position.
        val itemViewType = viewHolder.itemViewType
        if (itemViewType == GROUP_MARKER) {

            // Within the group layout, the marker type decides the content; for example, HISTORY
            // goes to loadHistory.
            when (viewModel.markerType) {
                MarkerType.COMPANY -> loadCompany(viewHolder, viewModel)
                MarkerType.PLACE -> loadPlace(viewHolder, viewModel)
                MarkerType.ADDRESS -> loadAddress(viewHolder, viewModel)
                MarkerType.HISTORY -> loadHistory(viewHolder, viewModel)
                else -> {}
            }

            // No divider under the last entry before the bottom item
            if (items!![position + 1].markerType === MarkerType.BOTTOM) {
                viewHolder.divider.visibility = View.GONE
            } else {
                viewHolder.divider.visibility = View.VISIBLE
            }
        } else if (itemViewType == UNIQUE_MARKER) {

            when (viewModel.markerType) {
                MarkerType.EVLATEC -> loadEvlatec(viewHolder, viewModel)
                MarkerType.MY_LOCATION -> loadMyLocation(viewHolder, viewModel)
                else -> {}
            }

        } else if (itemViewType == HEADER) {
            loadHeader(viewHolder, viewModel)
        }

        // Set on every bind because holders are reused across positions, and the lambda captures
        // this position's model. Every layout, the bottom one included, reaches this line, so each
        // needs a marker_container view.
        viewHolder.container.setOnClickListener { viewListener.selectMarker(viewModel) }
    }

    private fun loadEvlatec(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        // Visibility and line count are set on every bind, since a recycled holder keeps whatever
        // a previous item set.
        viewHolder.nameTextView.visibility = View.VISIBLE
        viewHolder.nameTextView.setLines(1)
        viewHolder.nameTextView.text = markerViewModel.name
        viewHolder.markerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_map))
        // MULTIPLY tints the drawable gray. Each load method sets or clears the filter because a
        // reused holder keeps the old one.
        viewHolder.markerImage.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY)
    }

    private fun loadCompany(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        viewHolder.nameTextView.visibility = View.VISIBLE
        viewHolder.descriptionTextView.visibility = View.VISIBLE
        viewHolder.nameTextView.setLines(1)
        viewHolder.descriptionTextView.setLines(1)
        viewHolder.nameTextView.text = markerViewModel.name
        viewHolder.descriptionTextView.text = markerViewModel.address

        // Crops to fill the image view first, then rounds the corners by 5 pixels.
        val options = RequestOptions()
            .transforms(CenterCrop(), RoundedCorners(5))

        // Glide is tied to the application context, so the request is not bound to an activity
        // lifecycle.
        Glide.with(context.applicationContext).load(markerViewModel.companyModel.image).apply(options).into(viewHolder.markerImage)
        // Drops any tint left from a previous bind so the company image shows in its own colors.
        viewHolder.markerImage.colorFilter = null

    }

    private fun loadPlace(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        viewHolder.nameTextView.visibility = View.VISIBLE
        viewHolder.descriptionTextView.visibility = View.VISIBLE
        viewHolder.nameTextView.setLines(1)
        viewHolder.descriptionTextView.setLines(1)
        viewHolder.nameTextView.text = markerViewModel.name
        viewHolder.descriptionTextView.text = markerViewModel.address
        viewHolder.nameTextView.text = markerViewModel.name

        // place_park is the fallback. For example, placeModel.type 3 gives place_education, while
        // a type outside 1–8, such as 0, keeps the park icon.
        var drawable = ContextCompat.getDrawable(context, R.drawable.place_park)
        when (markerViewModel.placeModel.type) {
            1 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_food)
            2 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_tourism)
            3 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_education)
            4 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_health)
            5 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_sport)
            6 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_art)
            7 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_government)
            8 -> drawable = ContextCompat.getDrawable(context, R.drawable.place_park)
        }

        viewHolder.markerImage.setImageDrawable(drawable)
        // Place icons get colorPlace instead of the gray used by the other marker types.
        viewHolder.markerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPlace), PorterDuff.Mode.MULTIPLY)
    }

    private fun loadMyLocation(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        viewHolder.nameTextView.visibility = View.VISIBLE
        viewHolder.nameTextView.setLines(1)
        viewHolder.nameTextView.text = markerViewModel.name
        viewHolder.markerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_crosshairs_gps_18dp))
        viewHolder.markerImage.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY)
    }

    private fun loadHistory(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        // Without an address, the name may wrap to two lines and the description stays hidden.
        // With an address, each gets a single line.
        viewHolder.nameTextView.text = markerViewModel.name
        viewHolder.descriptionTextView.visibility = View.GONE
        viewHolder.nameTextView.setLines(2)

        if (markerViewModel.address.isNotEmpty()) {
            viewHolder.descriptionTextView.setLines(1)
            viewHolder.nameTextView.setLines(1)
            viewHolder.descriptionTextView.text = markerViewModel.address
            viewHolder.descriptionTextView.visibility = View.VISIBLE
        }
        viewHolder.markerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_clock))
        viewHolder.markerImage.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY)
    }

    private fun loadAddress(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        viewHolder.nameTextView.visibility = View.VISIBLE
        // Address rows show only the name, which is allowed two lines.
        viewHolder.descriptionTextView.visibility = View.GONE
        viewHolder.nameTextView.setLines(2)
        viewHolder.descriptionTextView.setLines(1)
        viewHolder.nameTextView.text = markerViewModel.name
        viewHolder.markerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_map_marker_white_18dp))
        viewHolder.markerImage.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY)
    }

    private fun loadHeader(viewHolder: ViewHolder, markerViewModel: MarkerViewModel) {
        viewHolder.nameTextView.visibility = View.VISIBLE
        viewHolder.nameTextView.setLines(1)
        // An empty name hides the header text altogether.
        if (markerViewModel.name.isNotEmpty()) {
            viewHolder.nameTextView.visibility = View.VISIBLE
            viewHolder.nameTextView.text = markerViewModel.name
        } else {
            viewHolder.nameTextView.visibility = View.GONE
        }
    }

    /**
     * Looks up each child view once when the holder is built, so binds reuse the references. The
     * same ids are searched in every layout kind, and findViewById gives null for an id that a
     * layout lacks.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView = view.findViewById<TextView>(R.id.marker_name_text_view)
        val descriptionTextView = view.findViewById<TextView>(R.id.marker_address_text_view)
        val markerImage = view.findViewById<ImageView>(R.id.marker_image_view)
        val container = view.findViewById<LinearLayout>(R.id.marker_container)
        val divider = view.findViewById<View>(R.id.divider_line)
    }
}
