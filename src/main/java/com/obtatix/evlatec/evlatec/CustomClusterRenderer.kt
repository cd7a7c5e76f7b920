/*
 * Draws map markers for MarkerViewModel items as bitmaps, made by inflating a marker layout
 * off-screen and rasterizing it. Before a marker is added, onBeforeClusterItemRendered gives it an
 * icon; for companies that icon has no picture yet. Once the marker exists, onClusterItemRendered
 * swaps in a cached company bitmap or starts a Glide download. The downloaded image is composed
 * into a marker bitmap, stored in loadedMarkers and set on the marker if the renderer still tracks
 * it. Place and generic markers are rebuilt from drawables on every render, and cluster bubbles
 * all share one color.
 */
package com.obtatix.evlatec.evlatec

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.obtatix.evlatec.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Extends the map utils DefaultClusterRenderer, so cluster bubbles keep their default drawing and
 * only single items and the bubble color are customized here.
 */
class CustomClusterRenderer(private val activity: Activity, map: GoogleMap, clusterManager: ClusterManager<MarkerViewModel>) : DefaultClusterRenderer<MarkerViewModel>(activity, map, clusterManager) {
    // Company marker bitmaps already built, keyed by image URL
    private val loadedMarkers = HashMap<String, Bitmap>()

    /**
     * Runs before the marker is created, and each branch inflates a layout and builds a new
     * bitmap. Company items get a bitmap with a null picture here because the image is fetched
     * later in onClusterItemRendered.
     */
    override fun onBeforeClusterItemRendered(item: MarkerViewModel, markerOptions: MarkerOptions?) {
        when (item.markerType) {
            MarkerType.COMPANY -> markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(createCompanyBitmap(item.companyModel, null)))
            MarkerType.PLACE -> markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(createPlaceBitmap(item.placeModel)))
            MarkerType.ADDRESS -> markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(createEvlatecBitmap()))
            else -> markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(createEvlatecBitmap()))
        }
    }

    override fun onClusterItemRendered(clusterItem: MarkerViewModel?, marker: Marker?) {
        super.onClusterItemRendered(clusterItem, marker)

        // Proceeds only while the renderer still maps this marker to a cluster or an item, so a
        // marker already dropped by reclustering is left alone.
        if (getCluster(marker) != null || getClusterItem(marker) != null) {
            when (clusterItem!!.markerType) {
                // A company image URL seen before reuses its finished bitmap, so a URL is
                // downloaded once after it succeeds; failed downloads are not cached and are tried
                // again on the next render.
                MarkerType.COMPANY -> if (loadedMarkers.containsKey(clusterItem.companyModel.image)) {
                    marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(loadedMarkers[clusterItem.companyModel.image]))
                } else {
                    downloadCompanyImage(clusterItem, marker)
                }
                MarkerType.PLACE -> marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(createPlaceBitmap(clusterItem.placeModel)))
                MarkerType.ADDRESS -> marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(createEvlatecBitmap()))
                else -> marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(createEvlatecBitmap()))
            }
        }
    }

    /**
     * Builds the generic marker from the company layout: the promotion badge is hidden, the circle
     * is filled and bordered with colorPrimary, and the evlatec drawable is tinted white.
     */
    private fun createEvlatecBitmap(): Bitmap {
        val markerView = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.company_marker, null)
        val companyImageView = markerView.findViewById<CircleImageView>(R.id.company_image_view)
        val promotionImageView = markerView.findViewById<ImageView>(R.id.promotion_image_view)
        promotionImageView.visibility = View.GONE

        companyImageView.borderColor = ContextCompat.getColor(activity, R.color.colorPrimary)
        companyImageView.fillColor = ContextCompat.getColor(activity, R.color.colorPrimary)
        companyImageView.setImageDrawable(activity.getDrawable(R.drawable.ic_evlatec))
        companyImageView.setColorFilter(ContextCompat.getColor(activity, android.R.color.white))

        return loadBitmapFromView(markerView)
    }

    /**
     * companyImage may be null, which gives the picture-less circle used before the download
     * finishes; the promotion badge is shown only when hasPromotions is true.
     */
    private fun createCompanyBitmap(companyModel: CompanyViewModel, companyImage: Bitmap?): Bitmap {
        val markerView = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.company_marker, null)
        val companyImageView = markerView.findViewById<ImageView>(R.id.company_image_view)
        val promotionImageView = markerView.findViewById<ImageView>(R.id.promotion_image_view)

        if (companyModel.hasPromotions) {
            promotionImageView.visibility = View.VISIBLE
        } else {
            promotionImageView.visibility = View.GONE
        }

        companyImageView.setImageBitmap(companyImage)

        return loadBitmapFromView(markerView)
    }

    /**
     * Maps place.type to an icon. For example, type 3 gives place_education, while 8, 0 or any
     * value outside 1 to 8 keeps the place_park default set before the when.
     */
    private fun createPlaceBitmap(place: PlaceViewModel): Bitmap {
        val markerView = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.place_marker, null)
        val imageView = markerView.findViewById<ImageView>(R.id.place_imageview)
        var drawable: Drawable? = ContextCompat.getDrawable(activity, R.drawable.place_park)
        when (place.type) {
            1 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_food)
            2 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_tourism)
            3 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_education)
            4 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_health)
            5 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_sport)
            6 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_art)
            7 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_government)
            8 -> drawable = ContextCompat.getDrawable(activity, R.drawable.place_park)
        }
        imageView.setImageDrawable(drawable)

        return loadBitmapFromView(markerView)
    }

    /**
     * Ignores clusterSize, so every cluster bubble gets the same color whatever its count.
     */
    override fun getColor(clusterSize: Int): Int {
        return Color.parseColor("#EC5E2C")
    }

    /**
     * Rasterizes a view that was never attached to a window. It measures and lays the view out
     * against the display's pixel size, then draws it into a new ARGB_8888 bitmap of the measured
     * width and height, so each call returns a fresh bitmap.
     */
    fun loadBitmapFromView(markerView: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        markerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        markerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        markerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        markerView.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        markerView.draw(canvas)

        return bitmap
    }

    fun downloadCompanyImage(clusterItem: MarkerViewModel?, marker: Marker?) {
        if (getCluster(marker) != null || getClusterItem(marker) != null) {

            // Crops the download to fill the image and rounds its corners with a 5 pixel radius
            // before it reaches the listener.
            val options = RequestOptions().transforms(CenterCrop(), RoundedCorners(5))

            // Uses the application context, so the request follows the application's lifecycle
            // rather than the activity's. submit() loads without a view target, so the listener is
            // the only place the result is used.
            Glide.with(activity.applicationContext).asBitmap().load(clusterItem!!.companyModel.image).apply(options).listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Glide calls this on its loader thread; the marker and views are touched on
                    // the main thread. The download may finish after the marker has left the map,
                    // so tracking is checked again before touching it.
                    activity.runOnUiThread {
                        if (getCluster(marker) != null || getClusterItem(marker) != null) {
                            val companyModel = clusterItem.companyModel
                            val bitmap = createCompanyBitmap(companyModel, resource!!)
                            // Caches the composed marker bitmap, not the raw download, so later
                            // renders of any item with this URL need no new download or
                            // compositing.
                            loadedMarkers[clusterItem.companyModel.image] = bitmap
                            marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        }
                    }
                    // Returning true tells Glide that the listener handled the result, so the
                    // target is not given the resource.
                    return true
                }

                // A failed download is swallowed here, and the marker keeps its picture-less icon
                // until a later render tries again.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return true
                }
            }).submit()
        }
    }
}
