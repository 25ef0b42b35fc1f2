/*
 * Feeds a list or grid with images: each position maps to one path string, which getView parses as
 * a Uri and hands to Coil's shared loader, the one App.newImageLoader builds. Loading is
 * asynchronous, so the returned view shows a density-dependent placeholder until the image or the
 * error drawable arrives.
 */
package nl.brivilio.fleetselect

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest

class ImageAdapter(private val mContext: Context, private val imagePathList: ArrayList<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return imagePathList.size
    }

    override fun getItem(position: Int): Any? {
        return imagePathList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new ImageView is made on every call and convertView is not reused, so each queued
        // request targets its own view.
        val imageView = ImageView(mContext)
        val layoutParams = AbsListView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        imageView.setLayoutParams(layoutParams)
        imageView.setAdjustViewBounds(true)
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)

        // Load image
        val imageRequest = ImageRequest.Builder(mContext)
            .data(Uri.parse(imagePathList[position]))
            .target(imageView)
            .crossfade(100)
            .placeholder(if (FleetApi.isLowDensity(mContext)) R.drawable.placeholder_160 else R.drawable.placeholder_320)
            .error(R.drawable.grid_view_loading_white)
            .build()
        Coil.imageLoader(mContext).enqueue(imageRequest)

        return imageView
    }
}
