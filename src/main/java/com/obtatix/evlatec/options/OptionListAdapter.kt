/*
 * Shows options as a list of radio buttons, one row per OptionViewModel, and keeps a single
 * selection. A tap stores that option's id, redraws every row so only the matching button is
 * checked, and passes the option to the IOnOptionSelected listener.
 */
package com.obtatix.evlatec.options

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.obtatix.evlatec.R

import java.util.ArrayList

class OptionListAdapter(private val context: Context, private val viewListener: IOnOptionSelected)
    : RecyclerView.Adapter<OptionListAdapter.ViewHolder>() {
    private var items: ArrayList<OptionViewModel>? = null
    private var selectedOptionId: Int = 0

    /**
     * Replaces the list being shown and redraws all rows.
     */
    fun setOptions(options: ArrayList<OptionViewModel>) {
        items?.clear()
        items = options
        notifyDataSetChanged()
    }

    // -1 until options have been set
    override fun getItemCount(): Int = items?.size ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_option_report, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val option: OptionViewModel = items!![position]
        with(viewHolder) {
            selectedOption.text = option.name
            // Each row's checked state comes only from selectedOptionId, so recycled rows show the
            // right state after every redraw.
            if (selectedOptionId == option.id) {
                selectedOption.isChecked = true
            } else {
                selectedOption.isChecked = false
            }
            // The whole list is redrawn rather than one row, so the button that was checked before
            // is cleared.
            selectedOption.setOnClickListener {
                selectedOptionId = option.id
                notifyDataSetChanged()
                viewListener.optionSelected(option)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val selectedOption: RadioButton = view.findViewById(R.id.selected_option_radio_button)

    }
}
