// Stands in for the view accessors that the Kotlin Android Extensions plugin generates for
// layout activity_search_route (kotlinx.android.synthetic.main.activity_search_route.*).
package kotlinx.android.synthetic.main.activity_search_route

import android.app.Activity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.obtatix.evlatec.R

/**
 * Each accessor here calls findViewById on every read, unlike the plugin's generated Activity
 * accessors, which keep each found view in a cache by id.
 */
val Activity.search_route_toolbar: Toolbar
    get() = findViewById(R.id.search_route_toolbar)

val Activity.searching_bus_loading: LinearLayout
    get() = findViewById(R.id.searching_bus_loading)

val Activity.loading_image_view: ImageView
    get() = findViewById(R.id.loading_image_view)

val Activity.message_text_view: TextView
    get() = findViewById(R.id.message_text_view)

val Activity.close_message_button: ImageButton
    get() = findViewById(R.id.close_message_button)

val Activity.starter_mark_edit_text: EditText
    get() = findViewById(R.id.starter_mark_edit_text)

val Activity.end_mark_edit_text: EditText
    get() = findViewById(R.id.end_mark_edit_text)

val Activity.clear_starter_mark_button: ImageButton
    get() = findViewById(R.id.clear_starter_mark_button)

val Activity.clear_end_marker_button: ImageButton
    get() = findViewById(R.id.clear_end_marker_button)

val Activity.change_image_button: ImageButton
    get() = findViewById(R.id.change_image_button)

val Activity.routes_view_pager: ViewPager
    get() = findViewById(R.id.routes_view_pager)
