/*
 * Lists cities as checkable rows with single selection. The adapter remembers the id of the last
 * clicked city and checks only the row bound to that id. It also reports each click to the view
 * listener. setCities swaps in a new list and redraws every row.
 */
package com.obtatix.evlatec.cities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import androidx.recyclerview.widget.RecyclerView

import com.obtatix.evlatec.R

class CitiesAdapter(private val context: Context, private val viewListener: ICitiesListView) : RecyclerView.Adapter<CitiesAdapter.ViewHolder>() {

    //region Atributes

    private var items: ArrayList<CityViewModel>? = null
    /**
     * Stores a city id, not a position, so the checked row follows the city when the list is
     * replaced or reordered; it starts at 0.
     */
    private var lastCitySelected: Int = 0

    //endregion

    fun setCities(cities: ArrayList<CityViewModel>) {
        this.items?.clear()
        this.items = cities
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_city, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // items is force-unwrapped, so binding relies on setCities having run first.
        val cityViewModel = items!![position]
        viewHolder.nameTextView.text = cityViewModel.name

        if (lastCitySelected == cityViewModel.id) {
            viewHolder.nameTextView.isChecked = true
        } else {
            viewHolder.nameTextView.isChecked = false
        }

        // The full redraw is what unchecks the previously selected row, since only the newly bound
        // rows compare against the updated id.
        viewHolder.nameTextView.setOnClickListener {
            lastCitySelected = cityViewModel.id
            notifyDataSetChanged()
            viewListener.selectCity(cityViewModel)
        }
    }

    //region ViewHolder

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: CheckedTextView

        init {
            nameTextView = view.findViewById(R.id.city_name_text_view)
        }
    }

    //endregion
}
