package com.soldarel.connect.interfaces

import com.soldarel.connect.model.clinic.ClinicsServices

/**
 * Tap on a clinic service row.
 */
interface ServiceItemClickListener {
    fun onItemClickListener(clinicsServices: ClinicsServices)
}
