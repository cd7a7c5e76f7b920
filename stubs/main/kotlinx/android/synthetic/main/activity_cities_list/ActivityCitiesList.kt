// Stands in for the view accessors that the Kotlin Android Extensions plugin generates for
// layout activity_cities_list (kotlinx.android.synthetic.main.activity_cities_list.*).
package kotlinx.android.synthetic.main.activity_cities_list

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.obtatix.evlatec.R
import com.obtatix.evlatec.customviews.LoadingRecyclerView

val Activity.recycler_view: LoadingRecyclerView
    get() = findViewById(R.id.recycler_view)

val Activity.empty_text_view: TextView
    get() = findViewById(R.id.empty_text_view)

val Activity.loading_progress_bar: ProgressBar
    get() = findViewById(R.id.loading_progress_bar)

val Activity.done_button: Button
    get() = findViewById(R.id.done_button)
