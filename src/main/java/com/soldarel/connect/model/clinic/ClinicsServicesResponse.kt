package com.soldarel.connect.model.clinic

/**
 * The clinic's services.
 */
class ClinicsServicesResponse(var clinic_services: List<ClinicsServices>? = null)
