package com.soldarel.connect.adapters.lab

import com.soldarel.connect.model.lab.LabTrend

/**
 * Action on a lab value row; type tells which one (e.g. "update_value").
 */
interface PatientLabTrendItemListener {
    fun updateLabTrend(labTrend: LabTrend, type: String)
}
