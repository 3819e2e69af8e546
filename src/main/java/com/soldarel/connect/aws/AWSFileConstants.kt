package com.soldarel.connect.aws

import com.amazonaws.regions.Regions

object AWSFileConstants {
    val COGNITO_REGION = Regions.US_EAST_1
    val BUCKET_NAME = "YOUR_S3_BUCKET_NAME"
    val FOLDER_BASE_PATH = "media/"
    val FOLDER_IMAGE = "image/"
    const val DOCUMENT_PATH = "document/parent/"
    const val COGNITO_IDENTITY_ID = "YOUR_COGNITO_IDENTITY_POOL_ID"
    const val S3_URL = "https://s3-ap-southeast-1.amazonaws.com/"
    const val SOCKET_TIMEOUT = 60 * 1000
}
