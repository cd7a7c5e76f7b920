// Stands in for the view accessors that the Kotlin Android Extensions plugin generates for
// layout fragment_marker_list on a View (kotlinx.android.synthetic.main.fragment_marker_list.view.*).
package kotlinx.android.synthetic.main.fragment_marker_list.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.obtatix.evlatec.R
import com.obtatix.evlatec.customviews.LoadingRecyclerView

val View.recycler_view: LoadingRecyclerView
    get() = findViewById(R.id.recycler_view)

val View.empty_text_view: TextView
    get() = findViewById(R.id.empty_text_view)

val View.loading_progress_bar: ProgressBar
    get() = findViewById(R.id.loading_progress_bar)
