package com.obtatix.evlatec.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows its progress view from the moment an empty adapter is set until the
 * adapter's data first changes, and afterwards its empty view whenever the adapter has no items.
 */
class LoadingRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var emptyView: View? = null
    private var progressView: View? = null
    private var waiting = false

    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() = dataChanged()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = dataChanged()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = dataChanged()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateViews()
    }

    fun setProgressDiaog(view: View?) {
        progressView = view
        updateViews()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        getAdapter()?.unregisterAdapterDataObserver(dataObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(dataObserver)
        waiting = adapter != null && adapter.itemCount == 0
        updateViews()
    }

    private fun dataChanged() {
        waiting = false
        updateViews()
    }

    private fun updateViews() {
        val itemCount = getAdapter()?.itemCount ?: 0
        progressView?.visibility = if (waiting) View.VISIBLE else View.GONE
        emptyView?.visibility = if (!waiting && itemCount == 0) View.VISIBLE else View.GONE
    }
}
