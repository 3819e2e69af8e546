package com.soldarel.connect.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.file.DownloadFile
import com.soldarel.connect.util.file.FileOpen

import java.io.File

import kotlinx.android.synthetic.main.activity_invoice_prescription.*

import pub.devrel.easypermissions.EasyPermissions

/**
 * Activity which is used to show invoice prescription image.
 */
class InvoicePrescriptionActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    //Variable required
    private var filePath = ""
    private var title = ""

    companion object {
        /**
         * Prepares and returns intent with the required data to start this activity.
         */
        fun getIntent(activity: Activity?, filePath: String, title: String): Intent =
            Intent(activity, InvoicePrescriptionActivity::class.java).apply {
                // The keys "MODEL" and "MODEL_LIST" must match the ones onCreate reads.
                // "MODEL_LIST" carries the title, not a list.
                putExtra("MODEL", filePath)
                putExtra("MODEL_LIST", title)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_prescription)
        // If the extras are missing, both fields become empty strings. An empty filePath skips the
        // image load and leaves the download controls as the layout defines them.
        filePath = intent.extras?.getString("MODEL") ?: ""
        title = intent.extras?.getString("MODEL_LIST") ?: ""
        setUpDataWithView()
    }

    /**
     * Initialise views and set up activity title
     */
    private fun setUpDataWithView() {
        setUpActivityToolBar(title)
        if (filePath.isNotEmpty()) {
            // Disk and memory caching are both off, so every open fetches the image again instead
            // of showing a stale copy.
            Glide.with(this).load(filePath)
                .fitCenter()
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        // When the image fails to load, the divider, bottom bar and download link
                        // are hidden, so nothing can be downloaded.
                        progressBar.visibility = View.GONE
                        view.visibility = View.GONE
                        llBottom.visibility = View.GONE
                        textViewDownload.visibility = View.GONE
                        // Returning false lets Glide carry on with its default failure handling
                        // for the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?, model: Any?,
                        target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
                    ): Boolean {
                        progressBar.visibility = View.GONE
                        view.visibility = View.VISIBLE
                        llBottom.visibility = View.VISIBLE
                        textViewDownload.visibility = View.VISIBLE
                        // Returning false lets Glide still put the drawable into
                        // touchImageViewRecord.
                        return false
                    }
                }).into(touchImageViewRecord)
        }

        textViewDownload.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            // Connectivity is checked before the permission, so no permission prompt appears while
            // offline.
            if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
                checkStoragePermissionAndDownload()
            } else {
                showNoInternetDialog()
            }
        }
    }

    //------------------------------Permission( start )--------------------------------

    /**
     * Check if storage permissions are granted, if yes, downloads invoice prescription, otherwise requests them.
     */
    private fun checkStoragePermissionAndDownload() {
        val perms = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            downloadFileFromServer()
        } else {
            // Request code 112 is never checked; onPermissionsGranted downloads for any granted
            // request.
            EasyPermissions.requestPermissions(
                this@InvoicePrescriptionActivity, getString(R.string.msg_runtime_permission),
                112, *perms
            )
        }
    }

    /**
     * Downloads the invoice prescription from the server and opens it.
     */
    private fun downloadFileFromServer() {
        // A whitespace-only path counts as missing here, although the image load above only skips
        // an empty one.
        if (!filePath.isBlank()) {
            try {
                DownloadFile(this@InvoicePrescriptionActivity, object : DownloadFile.IpdfDownloadListener {
                    override fun onPdfDownloadSuccess(file: File) {
                        FileOpen.openFile(this@InvoicePrescriptionActivity, file)
                    }
                }).execute(filePath)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        } else {
            showToast(getString(R.string.no_data_available))
        }
    }

    /**
     * Overridden function for permission related to easypermissions library.
     * @param requestCode used to manage the permission request code.
     * @param perms list of permissions
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        downloadFileFromServer()
    }

    /**
     * Overridden function for permission result
     * @param requestCode used to manage the permission request code.
     * @param permissions list of permissions
     * @param grantResults grant status of each permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

//------------------------------Permission( end )--------------------------------

    /**
     * Overridden function for permission related to easypermissions library
     * @param requestCode used to manage the permission request code.
     * @param perms list of permissions
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }

    /**
     * Overrides default back button behaviour and starts custom animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // The back animation is started after super.onBackPressed.
        startBackAnimation(this)
    }

}
