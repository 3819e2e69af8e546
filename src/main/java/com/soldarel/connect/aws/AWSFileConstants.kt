/*
 * Holds fixed settings for S3 uploads: the Cognito region, pool id, bucket and endpoint from the
 * build config, key prefixes, and a timeout of 60 * 1000.
 */
package com.soldarel.connect.aws

import com.amazonaws.regions.Regions
import com.soldarel.connect.BuildConfig

object AWSFileConstants {
    val COGNITO_REGION = Regions.US_EAST_1
    val BUCKET_NAME = BuildConfig.S3_BUCKET
    val FOLDER_BASE_PATH = "media/"
    val FOLDER_IMAGE = "image/"
    const val DOCUMENT_PATH = "document/parent/"
    const val COGNITO_IDENTITY_ID = BuildConfig.COGNITO_POOL_ID
    const val S3_URL = BuildConfig.S3_ENDPOINT
    const val SOCKET_TIMEOUT = 60 * 1000
}
