/*
 * Feeds a ViewPager one page per promotion: setPromotions swaps in the list and refreshes the
 * pager, and instantiateItem inflates a page showing days left, a Glide-loaded image and a spinner
 * that is hidden when loading ends. Each page view is its own key object, so isViewFromObject and
 * destroyItem work on it directly. Tapping the image opens its URL through openBrowser.
 */
package com.obtatix.evlatec.markerdetail

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.obtatix.evlatec.R
import java.util.ArrayList

class PromotionAdapter(val context: Context): PagerAdapter() {

    /**
     * Null until setPromotions runs, so getCount reports 0 before then.
     */
    private var promotions: ArrayList<PromotionViewModel>? = null

    fun  setPromotions(items: ArrayList<PromotionViewModel>){

        // notifyDataSetChanged makes the pager re-read getCount for the new list.
        promotions?.clear()
        promotions = items
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun getCount(): Int = promotions?.size ?: 0

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {

        val promotionViewModel = promotions!![position]
        val pageView = LayoutInflater.from(context).inflate(
            R.layout.item_promotion_image,
            collection, false
        )
        val loadingPromotionProgess = pageView.findViewById<ProgressBar>(R.id.loading_promotion_progress_bar)
        val promotionImageView = pageView.findViewById<ImageView>(R.id.promotion_image_view)
        val promotionTextView = pageView.findViewById<TextView>(R.id.time_to_end_text_view)

        // Whole days left come from truncating Long division by 86,400,000 ms: an end 2.5 days
        // away gives 2 and the plural string, 1.9 days gives 1 and the singular one, and a past
        // end gives 0 or less, which also uses the singular string.
        val differenceMillis = promotionViewModel.end - System.currentTimeMillis()
        val differenceDays = differenceMillis/(1000*60*60*24)

        promotionTextView.text = if( differenceDays > 1 ) context.getString(R.string.days_to_end, differenceDays) else context.getString(R.string.day_to_end, differenceDays)

        // Only a non-empty urlPromotion reacts to the tap.
        promotionImageView.setOnClickListener {
            if( promotionViewModel.urlPromotion.isNotEmpty() ){
                openBrowser(promotionViewModel.urlPromotion)
            }
        }

        val requestOptions = RequestOptions()
        Glide.with(context)
            .load(promotionViewModel.image)
            .listener(object :RequestListener<Drawable>{

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    promotionImageView.setImageDrawable(resource)
                    loadingPromotionProgess.visibility = View.GONE
                    return true
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    loadingPromotionProgess.visibility = View.GONE
                    return true
                }

            })
            .apply(requestOptions.transforms(CenterCrop()))
            .into(promotionImageView)

        // The page is added at index 0 and returned as the key object that isViewFromObject
        // compares.
        collection.addView(pageView, 0)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    fun openBrowser(url: String){
        var webpage = Uri.parse(url)
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webpage = Uri.parse("http://$url")
        }
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}
