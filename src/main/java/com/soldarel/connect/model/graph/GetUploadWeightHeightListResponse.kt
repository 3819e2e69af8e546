package com.soldarel.connect.model.graph

/**
 * All measurement records of a patient.
 */
class GetUploadWeightHeightListResponse(var anthropometries: ArrayList<Anthropometry> = ArrayList())
