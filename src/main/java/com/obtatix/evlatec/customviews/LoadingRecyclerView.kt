package com.obtatix.evlatec.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows its progress view while the adapter has no data yet (the app's
 * adapters count -1 until their data is set), and its empty view once data has come and is empty.
 */
class LoadingRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var emptyView: View? = null
    private var progressView: View? = null

    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() = updateViews()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateViews()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateViews()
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
        updateViews()
    }

    private fun updateViews() {
        val itemCount = getAdapter()?.itemCount ?: 0
        progressView?.visibility = if (itemCount < 0) View.VISIBLE else View.GONE
        emptyView?.visibility = if (itemCount == 0) View.VISIBLE else View.GONE
    }
}
