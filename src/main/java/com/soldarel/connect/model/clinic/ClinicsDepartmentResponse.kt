package com.soldarel.connect.model.clinic

/**
 * The clinic's departments.
 */
class ClinicsDepartmentResponse(var clinic_departments: List<ClinicsDepartment>? = null)
