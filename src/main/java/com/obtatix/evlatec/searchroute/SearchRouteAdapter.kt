/*
 * Turns a list of search results into ViewPager pages, each showing up to two bus legs of one
 * found route. instantiateItem inflates a page, hides both leg containers and the dots row, then
 * fills and reveals leg A from the first route detail, and leg B plus the dots from the second.
 * printRouteA and printRouteB wrap each detail in a BusRouteViewModel, fill in its name and
 * frequency, set a click that opens the route's detail screen, and load the bus icon and service
 * icons through Glide. destroyItem removes the page view that instantiateItem added and returned.
 */
package com.obtatix.evlatec.searchroute

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.obtatix.evlatec.R
import com.obtatix.evlatec.busroutedetail.BusRouteDetailActivity
import com.obtatix.evlatec.busroutes.BusRouteModel
import com.obtatix.evlatec.busroutes.BusRouteViewModel

import de.hdodenhof.circleimageview.CircleImageView

class SearchRouteAdapter(val context: Context,
                         val routes: List<SearchRouteViewModel>) : PagerAdapter() {

    /**
     * Fetched once from the constructor's context and reused for every page inflation.
     */
    val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return routes.size
    }

    /**
     * ViewPager uses this to match a page view with the key from instantiateItem; that key is the
     * inflated view itself, so equality holds for its own page, and the cast requires the layout's
     * root to be a LinearLayout.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any as LinearLayout
    }

    /**
     * Inflates with attachToRoot set to false and then adds the view to the container itself, so
     * the attached view and the returned key are the same object.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = mLayoutInflater.inflate(R.layout.item_route_found, container, false)
        val busTypeATypeContainer = view.findViewById<LinearLayout>(R.id.bus_type_A_container)
        val busTypeBTypeContainer = view.findViewById<LinearLayout>(R.id.bus_type_B_container)
        val dotsLinearLayout = view.findViewById<LinearLayout>(R.id.dots_linear_layout)

        //Assume it is not shown
        busTypeATypeContainer.visibility = View.GONE
        busTypeBTypeContainer.visibility = View.GONE
        // The dots row belongs to leg B, so it stays hidden for single-leg routes.
        dotsLinearLayout.visibility = View.GONE

        val route = routes[position]
        // Only indices 0 and 1 have any effect: a route with three details shows two legs, one
        // detail shows leg A alone, and an empty list leaves all three sections hidden.
        for (i in 0 until route.data.routeDetail.size){
            if (i == 0){
                busTypeATypeContainer.visibility = View.VISIBLE
                val routeDetail = route.data.routeDetail[i]
                printRouteA(routeDetail, view, busTypeATypeContainer)
            }

            if (i == 1) {
                busTypeBTypeContainer.visibility = View.VISIBLE
                dotsLinearLayout.visibility = View.VISIBLE
                val routeDetail = route.data.routeDetail[i]
                printRouteB(routeDetail, view, busTypeBTypeContainer)
            }
        }

        // Returning the view itself is what isViewFromObject and destroyItem later rely on as the
        // page key.
        container.addView(view)
        return view
    }


    /**
     * Binds one leg into views looked up on the whole page; routeAContainer may be null, and then
     * the leg is filled in but not clickable.
     */
    private fun printRouteA(busDetail: BusRouteModel, view: View, routeAContainer: LinearLayout?){
        val nameRouteATextView: TextView = view.findViewById(R.id.route_found_name_A_text_view)
        val servicesALinearLayout: LinearLayout = view.findViewById(R.id.route_services_A_linear_layout)
        val routeFoundImageA: ImageView = view.findViewById(R.id.route_found_A_image_view)
        val routeFrequencyATextView: TextView = view.findViewById(R.id.route_found_frequency_A_text_view)
        val routeA = BusRouteViewModel(busDetail)

        nameRouteATextView.text = routeA.name
        // The frequency value is formatted into the frequency_minutes string resource.
        routeFrequencyATextView.text = context.getString(R.string.frequency_minutes, routeA.frequency)

        routeAContainer?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Opens the detail screen with the id, name and description captured from this leg
                // when the listener was set.
                context.startActivity(BusRouteDetailActivity.newIntent(context, routeA.id, routeA.name, routeA.description))
            }

        })

        //busIcon
        val options = RequestOptions()
                .transforms(CenterCrop(), RoundedCorners(5))
        // The bus icon is center-cropped, then given corners with a 5 pixel radius, and Glide sets
        // it on the image view directly.
        Glide.with(context)
                .load( routeA.busIcon )
                .apply(options)
                .into(routeFoundImageA)

        //services
        servicesALinearLayout.removeAllViews()
        // Earlier icons were cleared above, so binding again does not duplicate them; each service
        // gets a square CircleImageView of service_size with padding_size_tiny margins on the
        // left, top and right and none at the bottom.
        for (bService in routeA.services){
            val circleImageView = CircleImageView(context)
            val serviceSize = context.resources.getDimension(R.dimen.service_size).toInt()
            val serviceMargin = context.resources.getDimension(R.dimen.padding_size_tiny).toInt()
            val lp = LinearLayout.LayoutParams(serviceSize, serviceSize)
            lp.setMargins(serviceMargin, serviceMargin, serviceMargin, 0)
            circleImageView.layoutParams = lp
            val options = RequestOptions()
                    .transforms(CenterCrop(), RoundedCorners(5))
            // The circle view joins the row only once its bitmap is ready, so icons appear in
            // load-completion order rather than list order, and a service whose icon fails never
            // appears.
            Glide.with(context)
                    .asBitmap()
                    .load( bService.icon )
                    .apply(options)
                    .listener(object : RequestListener<Bitmap> {
                        // Returning true marks the failure as handled, so Glide applies no error
                        // image and the detached view is simply dropped.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            return true
                        }

                        // Returning true stops Glide from setting the bitmap itself; the listener
                        // sets it and attaches the view instead.
                        override fun onResourceReady(bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            circleImageView.setImageBitmap(bitmap)
                            servicesALinearLayout.addView(circleImageView)
                            return true
                        }

                    })
                    .into(circleImageView)
        }
    }

    /**
     * Same as printRouteA, for leg B.
     */
    private fun printRouteB(busDetail: BusRouteModel, view: View, routeBContainer: LinearLayout?){
        val nameRouteBTextView: TextView = view.findViewById(R.id.route_found_name_B_text_view)
        val servicesBLinearLayout: LinearLayout = view.findViewById(R.id.route_services_B_linear_layout)
        val routeFoundImageB: ImageView = view.findViewById(R.id.route_found_B_image_view)
        val routeFrequencyBTextView: TextView = view.findViewById(R.id.route_found_frequency_B_text_view)
        val routeB = BusRouteViewModel(busDetail)

        nameRouteBTextView.text = routeB.name
        routeFrequencyBTextView.text = context.getString(R.string.frequency_minutes, routeB.frequency)

        routeBContainer?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                context.startActivity(BusRouteDetailActivity.newIntent(context, routeB.id, routeB.name, routeB.description))
            }

        })

        //busIcon
        val options = RequestOptions()
                .transforms(CenterCrop(), RoundedCorners(5))
        Glide.with(context)
                .load( routeB.busIcon )
                .apply(options)
                .into(routeFoundImageB)

        //services
        servicesBLinearLayout.removeAllViews()
        // The same row-building rules as leg A apply: each icon is attached only after its bitmap
        // loads.
        for (bService in routeB.services){
            val circleImageView = CircleImageView(context)
            val serviceSize = context.resources.getDimension(R.dimen.service_size).toInt()
            val serviceMargin = context.resources.getDimension(R.dimen.padding_size_tiny).toInt()
            val lp = LinearLayout.LayoutParams(serviceSize, serviceSize)
            lp.setMargins(serviceMargin, serviceMargin, serviceMargin, 0)
            circleImageView.layoutParams = lp
            val options = RequestOptions()
                    .transforms(CenterCrop(), RoundedCorners(5))
            Glide.with(context)
                    .asBitmap()
                    .load( bService.icon )
                    .apply(options)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            return true
                        }

                        override fun onResourceReady(bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            circleImageView.setImageBitmap(bitmap)
                            servicesBLinearLayout.addView(circleImageView)
                            return true
                        }

                    })
                    .into(circleImageView)
        }
    }

    /**
     * Removes the page that instantiateItem added; the cast again depends on the LinearLayout
     * root.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView( `object` as LinearLayout)
    }

}
