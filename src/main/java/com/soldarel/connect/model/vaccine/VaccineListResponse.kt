package com.soldarel.connect.model.vaccine

/**
 * A patient's vaccination list, already grouped: each header row is followed by its vaccines.
 */
class VaccineListResponse(var vaccines: List<VaccineItem>? = null)
