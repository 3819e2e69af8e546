/*
 * Both public fetchers route to one Glide load that shows the remote picture and falls back to the
 * placeholder drawable on error. Its listener hides the progress bar on success and on failure
 * alike.
 */
package com.soldarel.connect.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.soldarel.connect.R
import com.soldarel.connect.custom.TouchImageView

/**
 * Loads remote pictures into views, hiding the given progress bar once the load ends either way.
 */
object AppImagesUtils {

    fun fetchNormalImage(context: Context, imageView: ImageView, progressBar: ProgressBar, url: String) {
        load(context, imageView, progressBar, url)
    }

    /**
     * TouchImageView goes through the same loader, which only needs it as an ImageView.
     */
    fun fetchTouchImage(context: Context, imageView: TouchImageView, progressBar: ProgressBar, url: String) {
        load(context, imageView, progressBar, url)
    }

    private fun load(context: Context, imageView: ImageView, progressBar: ProgressBar, url: String) {
        Glide.with(context)
            .load(url)
            .error(R.drawable.image_placeholder)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                ): Boolean {
                    progressBar.visibility = View.GONE
                    // Returning false lets Glide go on and set the error drawable on the view;
                    // true would leave the view untouched.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?, model: Any?, target: Target<Drawable>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    progressBar.visibility = View.GONE
                    // As on failure, false lets Glide put the loaded picture into the view itself.
                    return false
                }
            })
            .into(imageView)
    }
}
