package com.soldarel.connect.model.medicalHistory

/**
 * A patient's invoices.
 */
class GetMedicalHistoryInvoice(var data: ArrayList<Invoice>? = null)
