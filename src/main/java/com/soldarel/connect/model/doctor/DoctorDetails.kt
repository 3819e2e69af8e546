package com.soldarel.connect.model.doctor

/**
 * A doctor's (or clinic's) public links and pictures.
 */
class DoctorDetails(
    var website_url: String? = null,
    var linkedin: String? = null,
    var twitter: String? = null,
    var facebook: String? = null,
    var instagram: String? = null,
    var youtube_channel: String? = null,
    var pictures: ArrayList<DoctorPictures>? = null
)
