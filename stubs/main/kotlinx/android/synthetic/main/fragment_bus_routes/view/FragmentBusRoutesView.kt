// Stands in for the view accessors that the Kotlin Android Extensions plugin generates for
// layout fragment_bus_routes on a View (kotlinx.android.synthetic.main.fragment_bus_routes.view.*).
package kotlinx.android.synthetic.main.fragment_bus_routes.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obtatix.evlatec.R
import com.obtatix.evlatec.customviews.LoadingRecyclerView

val View.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val View.recycler_view: LoadingRecyclerView
    get() = findViewById(R.id.recycler_view)

val View.empty_text_view: TextView
    get() = findViewById(R.id.empty_text_view)

val View.loading_progress_bar: ProgressBar
    get() = findViewById(R.id.loading_progress_bar)

val View.done_button: Button
    get() = findViewById(R.id.done_button)
