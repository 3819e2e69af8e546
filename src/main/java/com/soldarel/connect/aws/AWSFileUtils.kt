/*
 * Uploads one local file to an S3 bucket using Cognito identity-pool credentials and reports the
 * result to a listener. beginUpload checks connectivity and the path, shows progress, then lazily
 * builds a chain of credential provider, S3 client and TransferUtility, each cached in a field of
 * this instance. The object key is fixed when the instance is created, so the URL built in
 * UploadListener names the same object that was uploaded. When offline only a toast appears; with
 * an empty path onError is called without any progress dialog.
 */
package com.soldarel.connect.aws

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.soldarel.connect.BuildConfig
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.soldarel.connect.R
import com.soldarel.connect.util.NetworkUtilities

import java.io.File
import java.util.UUID

/**
 * filePathKey is read once, when key is built at construction, so changing it afterwards does not
 * change where the file goes.
 */
class AWSFileUtils(
    val context: Context, private val filePath: String,
    val onAwsImageUploadListener: OnAwsImageUploadListener,
    var filePathKey: String = AWSFileConstants.DOCUMENT_PATH

) {
    /**
     * Each of these is built by its getter on first use, then the same object is returned on later
     * calls.
     */
    private var sCredProvider: CognitoCachingCredentialsProvider? = null
    private var sS3Client: AmazonS3Client? = null
    private var sTransferUtility: TransferUtility? = null

    /**
     * Gets an instance of CognitoCachingCredentialsProvider which is
     * constructed using the given Context.
     *
     * @param context An Context instance.
     * @return A default credential provider.
     */
    private fun getCredProvider(context: Context): CognitoCachingCredentialsProvider? {
        if (sCredProvider == null) {
            // The identity client uses anonymous credentials and is pointed at the build's Cognito
            // endpoint, so identity requests go there and not to a default host.
            sCredProvider = CognitoCachingCredentialsProvider(
                context.getApplicationContext(), null,
                AWSFileConstants.COGNITO_IDENTITY_ID, null, null,
                AmazonCognitoIdentityClient(AnonymousAWSCredentials()).apply { setEndpoint(BuildConfig.COGNITO_ENDPOINT) }, null
            )
        }
        return sCredProvider
    }

    /**
     * Gets an instance of a S3 client which is constructed using the given
     * Context.
     *
     * @param context An Context instance.
     * @return A default S3 client.
     */
    private fun getS3Client(context: Context): AmazonS3Client? {
        if (sS3Client == null) {
            sS3Client = AmazonS3Client(getCredProvider(context.getApplicationContext()))
            sS3Client?.setEndpoint(BuildConfig.S3_ENDPOINT)
            // Path-style access puts the bucket in the URL path, as endpoint/bucket/key, which
            // matches how onStateChanged builds the object URL.
            sS3Client?.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        return sS3Client
    }

    /**
     * Gets an instance of the TransferUtility which is constructed using the
     * given Context
     *
     * @param context An Context instance.
     * @return a TransferUtility instance
     */
    private fun getTransferUtility(context: Context): TransferUtility? {
        // Asking for the transfer utility starts the whole chain: it needs the S3 client, which in
        // turn needs the credential provider.
        if (sTransferUtility == null) {
            sTransferUtility = TransferUtility(
                getS3Client(context.getApplicationContext()),
                context.getApplicationContext()
            )
        }
        return sTransferUtility
    }

    private var transferUtility: TransferUtility? = null
    /**
     * Set by beginUpload and read by deleteImageAfterUpload.
     */
    private var image: File? = null
    /** Where the file goes: one unique part before its name, so files of the same name keep apart. */
    private val key = filePathKey + UUID.randomUUID() + "/" + File(filePath).name

    fun beginUpload() {
        // Offline, the listener is not called at all, so the caller sees neither a progress dialog
        // nor an error.
        if (!NetworkUtilities.isInternet(context)) {
            Toast.makeText(
                context,
                context.getResources().getString(R.string.error_image_upload),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Checked before showProgressDialog, so an empty path gets onError with no dialog left to
        // hide.
        if (TextUtils.isEmpty(filePath)) {
            onAwsImageUploadListener.onError(context.getString(R.string.error_file_path))
            return
        }
        onAwsImageUploadListener.showProgressDialog()
        image = File(filePath)
        Log.d("-------------------file", image!!.absolutePath);

        transferUtility = getTransferUtility(context);
        // PublicRead lets the unsigned URL handed to onSuccess be fetched by anyone.
        val observer = transferUtility?.upload(
            AWSFileConstants.BUCKET_NAME,
            key,
            image,
            CannedAccessControlList.PublicRead
        )
        observer?.setTransferListener(UploadListener())
    }

    /**
     * Inner class so it can reach the outer listener, context and key.
     */
    private inner class UploadListener : TransferListener {

        override fun onProgressChanged(id: Int, current: Long, total: Long) {

        }

        override fun onError(id: Int, ex: Exception) {
            // Hides the dialog only; the listener's onError is called solely from onStateChanged.
            onAwsImageUploadListener.hideProgressDialog()
        }

        override fun onStateChanged(id: Int, state: TransferState) {
            if (state.equals(TransferState.COMPLETED)) {
                onAwsImageUploadListener.hideProgressDialog()
                val s3objectUrl =
                    AWSFileConstants.S3_URL + AWSFileConstants.BUCKET_NAME + "/" + key
                onAwsImageUploadListener.onSuccess(s3objectUrl)
            } else if (state.equals(TransferState.CANCELED) || state.equals(TransferState.FAILED)) {
                onAwsImageUploadListener.hideProgressDialog()
                onAwsImageUploadListener.onError(context.getString(R.string.error_aws_image_upload))
            }
        }
    }

    /**
     * Deletes the local file only if beginUpload set image and the file still exists.
     */
    private fun deleteImageAfterUpload() {
        Log.d("----------------delete", File(filePath).absolutePath)
        if (image == null || !image!!.exists()) {
            return
        }

        if (image != null) image!!.delete()
    }

    /**
     * Implemented by the caller; showProgressDialog comes first, and hideProgressDialog is called
     * on completion, cancel or failure.
     */
    interface OnAwsImageUploadListener {
        fun showProgressDialog();
        fun onSuccess(imgUrl: String);
        fun onError(errorMsg: String);
        fun hideProgressDialog();
    }

}
