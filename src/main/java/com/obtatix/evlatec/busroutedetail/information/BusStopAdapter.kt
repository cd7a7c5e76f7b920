/*
 * Lists a route's stops in a RecyclerView, showing each stop's description between a top and a
 * bottom connector line, with the ends of the route left open. setData swaps in a new list and
 * redraws.
 */
package com.obtatix.evlatec.busroutedetail.information

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtatix.evlatec.R
import java.util.ArrayList

class BusStopAdapter(private val context: Context) : RecyclerView.Adapter<BusStopAdapter.ViewHolder>() {

    private var items: ArrayList<BusStopViewModel>? = null

    /**
     * The previously held list is cleared before being replaced, so a caller still holding that
     * list sees it emptied.
     */
    fun setData(data: ArrayList<BusStopViewModel>) {
        items?.clear()
        items = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bus_stop, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val busStop = items!![position]
        // Both lines are reset because rows are recycled; otherwise a reused first or last row
        // would keep a hidden line. With 3 stops, row 0 hides its top, row 2 its bottom and row 1
        // shows both; with 1 stop both are hidden.
        viewHolder.topLine.visibility = View.VISIBLE
        viewHolder.bottomLine.visibility = View.VISIBLE
        // First and last stops hide the connecting line on their open side
        if (position == 0) viewHolder.topLine.visibility = View.INVISIBLE
        if (position == items!!.size - 1) viewHolder.bottomLine.visibility = View.INVISIBLE
        viewHolder.busStopNameTextView.text = busStop.description
    }

    /**
     * Looks up the row's three views once, so binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val topLine: View = view.findViewById(R.id.top_line)
        val bottomLine: View = view.findViewById(R.id.bottom_line)
        val busStopNameTextView: TextView = view.findViewById(R.id.bus_stop_name_text_view)
    }
}
