/*
 * Declares the backend's HTTP calls for Retrofit, grouped by area, on top of the calls inherited
 * from ClinicListApi; Retrofit builds the implementation, filling {name} segments from @Path
 * arguments, query strings from @Query and bodies from @Body or @Field. Each call returns an
 * RxJava Observable of a Retrofit Response, so nothing is sent until subscription, each
 * subscription sends a new request, and non-2xx answers arrive as a Response with isSuccessful
 * false instead of as an error. Sign-in runs login or register first, then verify-otp; many
 * patient calls take the parent id and the child id as path segments.
 */
package com.soldarel.connect.network

import com.soldarel.connect.model.CommonResponse
import com.soldarel.connect.model.appointment.AppointmentTimeSlotResponse
import com.soldarel.connect.model.appointment.BookAppointmentRequest
import com.soldarel.connect.model.dashboard.AddPatientRequest
import com.soldarel.connect.model.dashboard.AddPatientResponse
import com.soldarel.connect.model.dashboard.ClinicDoctorResponse
import com.soldarel.connect.model.dashboard.GetChildrenDetailsResponse
import com.soldarel.connect.model.dashboard.MergeFamilyMemberRequest
import com.soldarel.connect.model.dashboard.UpdateChildRequest
import com.soldarel.connect.model.dashboard.UpdateUserProfile
import com.soldarel.connect.model.dashboardNotifications.DashboardNotificationResponse
import com.soldarel.connect.model.doctor.DoctorDetails
import com.soldarel.connect.model.doctor.DoctorTestimonialsResponse
import com.soldarel.connect.model.clinic.ClinicsDepartmentResponse
import com.soldarel.connect.model.clinic.ClinicsServicesResponse
import com.soldarel.connect.model.graph.AddWeightHeightRequest
import com.soldarel.connect.model.graph.GetUploadWeightHeightListResponse
import com.soldarel.connect.model.graph.GrowthChartResponse
import com.soldarel.connect.model.handouts.HandoutListingResponse
import com.soldarel.connect.model.handouts.HandoutSetFavouriteRequest
import com.soldarel.connect.model.handouts.HandoutSetLikeFavouriteResponse
import com.soldarel.connect.model.handouts.HandoutSetLikeRequest
import com.soldarel.connect.model.handouts.HandoutsResponse
import com.soldarel.connect.model.lab.AddLabTrendValueRequest
import com.soldarel.connect.model.lab.LabTrendListResponse
import com.soldarel.connect.model.medicalHistory.AddRecordRequest
import com.soldarel.connect.model.medicalHistory.GetChildInfoResponse
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryInvoice
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryRecords
import com.soldarel.connect.model.milestone.AddUpdateMilestoneRequest
import com.soldarel.connect.model.milestone.AddUpdateMilestoneResponse
import com.soldarel.connect.model.milestone.MilestoneListResponse
import com.soldarel.connect.model.searchAndAddDoctor.SearchDoctorResponse
import com.soldarel.connect.model.user.AddressCountriesResponse
import com.soldarel.connect.model.user.AddressStatesResponse
import com.soldarel.connect.model.user.AvailableLanguagesResponse
import com.soldarel.connect.model.user.ChangeMobile
import com.soldarel.connect.model.user.ChangeMobileResponse
import com.soldarel.connect.model.user.CreateAccountRequest
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.model.other.ForceUpdateResponse
import com.soldarel.connect.model.user.LoginResponse
import com.soldarel.connect.model.user.SignInOtpRequest
import com.soldarel.connect.model.user.SignInOtpResponse
import com.soldarel.connect.model.user.VerifyMobile
import com.soldarel.connect.model.vaccine.VaccineListResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's calls.
 */
interface ApiInterface : ClinicListApi {

    // Account and start

    @GET("api/app/version")
    fun getForceUpdate(): Observable<Response<ForceUpdateResponse>>

    /**
     * Step one of sign-in: mobile and hash_key go as a form body, and a null mobile leaves that
     * field out; the answer carries the OTP that callVerifyOtp then sends back.
     */
    @FormUrlEncoded
    @POST("api/auth/login")
    fun callLogin(@Field("mobile") mobile: String?, @Field("hash_key") hashKey: String): Observable<Response<LoginResponse>>

    /**
     * Step two of sign-in: the Session carries mobile, OTP, device id and push token, and the
     * answer's Data holds the api_key and auth_token.
     */
    @POST("api/auth/verify-otp")
    fun callVerifyOtp(@Body request: SignInOtpRequest): Observable<Response<SignInOtpResponse>>

    /**
     * Answers with the same LoginResponse as callLogin, so a new account is also finished through
     * callVerifyOtp.
     */
    @POST("api/auth/register")
    fun callCreateAccount(@Body request: CreateAccountRequest): Observable<Response<LoginResponse>>

    /**
     * Sends no body.
     */
    @POST("api/auth/logout")
    fun callLogout(): Observable<Response<CommonResponse<Any>>>

    /**
     * The key is a path segment, so the settings entry read depends on which key the caller
     * passes.
     */
    @GET("api/settings/{key}")
    fun callAvailableLanguages(@Path("key") key: String): Observable<Response<AvailableLanguagesResponse>>

    @PUT("api/users/{userId}")
    fun callUpdateUserProfile(
        @Path("userId") userId: String?,
        @Body request: UpdateUserProfile
    ): Observable<Response<CommonResponse<Data>>>

    /**
     * Step one of a number change: the answer lists the patients under the old and the new number,
     * and putValidateOtpAndUpdateUser then sends the OTP received.
     */
    @POST("api/users/{userId}/mobile/otp")
    fun putSendOtpToPortMobileNo(
        @Path("userId") userId: String?,
        @Body request: ChangeMobile
    ): Observable<Response<ChangeMobileResponse>>

    /**
     * Step two of a number change: VerifyMobile carries the OTP and the new number, which must
     * match the one used in the OTP request.
     */
    @PUT("api/users/{userId}/mobile")
    fun putValidateOtpAndUpdateUser(
        @Path("userId") userId: String?,
        @Body request: VerifyMobile
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * The nullable result type lets an empty body through as null.
     */
    @GET("api/countries")
    fun callAllCountriesList(): Observable<Response<AddressCountriesResponse?>>

    /**
     * Fetches the states of one country, whose code is taken from the countries list and placed in
     * the path.
     */
    @GET("api/countries/{countryCode}/states")
    fun callAllStatesFromCountry(@Path("countryCode") countryCode: String): Observable<Response<AddressStatesResponse?>>

    // Family

    @GET("api/parents/{parentId}/children")
    fun callGetChildrenDetails(@Path("parentId") parentId: String): Observable<Response<GetChildrenDetailsResponse>>

    /**
     * The path segment is named userId but sits where other calls put the parent id.
     */
    @POST("api/parents/{userId}/children")
    fun callAddPatient(
        @Path("userId") userId: String,
        @Body addPatientRequest: AddPatientRequest
    ): Observable<Response<AddPatientResponse>>

    /**
     * Returns the profile that GetChildInfoResponse describes, including membership and
     * growth-chart settings.
     */
    @GET("api/parents/{userId}/children/{childId}")
    fun callGetPatientInfo(
        @Path("userId") userId: String,
        @Path("childId") childId: String
    ): Observable<Response<GetChildInfoResponse>>

    /**
     * Reuses the add-patient body type for the update.
     */
    @PUT("api/parents/{userId}/children/{childId}")
    fun callUpdatePatient(
        @Path("userId") userId: String,
        @Path("childId") childId: String,
        @Body request: AddPatientRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Sends an UpdateChildRequest to the firebase sub-path of the same patient.
     */
    @PUT("api/parents/{parentId}/children/{childId}/firebase")
    fun callUpdateChildForFirebase(
        @Path("parentId") parentId: String,
        @Path("childId") childId: String,
        @Body updateChildRequest: UpdateChildRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Deletes only the profile image, not the patient.
     */
    @DELETE("api/parents/{parentId}/children/{childId}/profile-image")
    fun callDeleteChildProfilePic(
        @Path("parentId") parentId: String,
        @Path("childId") childId: String
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Uses PUT on a remove sub-path instead of DELETE; both ids are nullable, yet a null one makes
     * Retrofit fail before sending.
     */
    @PUT("api/parents/{parentId}/children/{childId}/remove")
    fun putRemoveFamilyMember(
        @Path("parentId") parentId: String?,
        @Path("childId") childId: String?
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Merges family members under the parent named in the path, as described by the
     * MergeFamilyMemberRequest body.
     */
    @POST("api/parents/{userId}/children/merge")
    fun callMergeFamilyMembers(
        @Path("userId") userId: String,
        @Body request: MergeFamilyMemberRequest
    ): Observable<Response<CommonResponse<Any>>>

    // Doctors and clinic

    @GET("api/clinics/{appId}/doctors")
    fun getClinicDoctorList(@Path("appId") appId: String): Observable<Response<ClinicDoctorResponse>>

    /**
     * Like the doctors list, keyed by the app id in the path.
     */
    @GET("api/clinics/{appId}/departments")
    fun getClinicDepartmentsList(@Path("appId") appId: String): Observable<Response<ClinicsDepartmentResponse>>

    /**
     * Keyed by the same app id as the departments list.
     */
    @GET("api/clinics/{appId}/services")
    fun getClinicServicesList(@Path("appId") appId: String): Observable<Response<ClinicsServicesResponse>>

    /**
     * The search text is URL-encoded into ?search=; unlike most calls here the answer is a bare
     * list with no wrapper object.
     */
    @GET("api/clinics/{appId}/doctors/search")
    fun callSearchDoctorToAdd(
        @Path("appId") appId: String,
        @Query("search") search: String
    ): Observable<Response<List<SearchDoctorResponse>>>

    /**
     * Fetches one doctor's details by the id taken from a list or search result.
     */
    @GET("api/doctors/{doctorId}")
    fun getDoctorInfo(@Path("doctorId") doctorId: String): Observable<Response<DoctorDetails>>

    /**
     * Fetches the testimonials shown for one doctor.
     */
    @GET("api/doctors/{doctorId}/testimonials")
    fun getDoctorTestimonials(@Path("doctorId") doctorId: String): Observable<Response<DoctorTestimonialsResponse>>

    /**
     * Returns the doctor's trending handouts in the same HandoutsResponse shape as the pre-login
     * and search lists.
     */
    @GET("api/doctors/{doctorId}/handouts")
    fun getDoctorTrendingHandouts(@Path("doctorId") doctorId: String): Observable<Response<HandoutsResponse>>

    /**
     * The doctor id goes as a form field, not in the path.
     */
    @FormUrlEncoded
    @POST("api/parents/{userId}/children/{childId}/doctors")
    fun callAssignDoctor(
        @Path("userId") userId: String,
        @Path("childId") childId: String,
        @Field("doctor_id") doctorId: String
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Unassigning needs no parent id, unlike assigning.
     */
    @DELETE("api/children/{childId}/doctors/{doctorId}")
    fun callDeleteUnAssignDoctor(
        @Path("childId") childId: String,
        @Path("doctorId") doctorId: String
    ): Observable<Response<CommonResponse<Any>>>

    // Appointments

    @GET("api/doctors/{doctorId}/clinics/{clinicId}/slots")
    fun callGetAppointmentTimeSlots(
        @Path("doctorId") doctorId: String,
        @Path("clinicId") clinicId: String,
        @Query("date") date: String,
        @Query("schedule") schedule: String,
        @Query("is_edit") isEdit: Boolean
    ): Observable<Response<AppointmentTimeSlotResponse>>

    /**
     * Books a new appointment for the parent; the body type is shared with rescheduling.
     */
    @POST("api/parents/{userId}/appointments")
    fun callBookAppointment(
        @Path("userId") userId: String,
        @Body request: BookAppointmentRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Rescheduling sends the same BookAppointmentRequest body as booking, addressed by the
     * appointment id.
     */
    @PUT("api/parents/{userId}/appointments/{appointmentId}")
    fun callRescheduleAppointment(
        @Path("userId") userId: String,
        @Path("appointmentId") appointmentId: String,
        @Body request: BookAppointmentRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Cancels with PUT on a cancel sub-path, so the appointment is not deleted through this call.
     */
    @PUT("api/appointments/{appointmentId}/cancel")
    fun callCancelAppointment(@Path("appointmentId") appointmentId: String): Observable<Response<CommonResponse<Any>>>

    /**
     * The appointment id is a Long here, while the other appointment calls take a String.
     */
    @POST("api/appointments/{appointmentId}/call")
    fun getConsultationCallInitiate(@Path("appointmentId") appointmentId: Long): Observable<Response<CommonResponse<Any>>>

    // Activity feed

    @GET("api/parents/{parentId}/activities")
    fun callGetDashboardNotificationList(@Path("parentId") parentId: String): Observable<Response<DashboardNotificationResponse>>

    /**
     * Same path as callGetDashboardNotificationList; a Boolean query is sent as its text, so false
     * adds ?history=false rather than leaving the parameter out.
     */
    @GET("api/parents/{parentId}/activities")
    fun callGetDashboardNotificationHistoryList(
        @Path("parentId") parentId: String,
        @Query("history") history: Boolean
    ): Observable<Response<DashboardNotificationResponse>>

    /**
     * Deletes one activity of the parent's feed by its id.
     */
    @DELETE("api/parents/{parentId}/activities/{activityId}")
    fun callDeleteDashboardActivity(
        @Path("parentId") parentId: String,
        @Path("activityId") activityId: String
    ): Observable<Response<CommonResponse<Any>>>

    // Handouts

    @GET("api/handouts")
    fun callPreLoginHandouts(): Observable<Response<HandoutsResponse>>

    /**
     * Searches handouts for one patient; the text is URL-encoded into ?search=.
     */
    @GET("api/children/{childId}/handouts/search")
    fun callSearchHandoutListAPI(
        @Path("childId") childId: String,
        @Query("search") search: String
    ): Observable<Response<HandoutsResponse>>

    /**
     * Returns both the patient's handouts and the favourites in one answer.
     */
    @GET("api/parents/{parentId}/children/{childId}/handouts")
    fun callGetHandoutListAPI(
        @Path("parentId") parentId: String,
        @Path("childId") childId: String
    ): Observable<Response<HandoutListingResponse>>

    /**
     * Removes the handout from the patient's list, addressed by parent, patient and handout ids.
     */
    @DELETE("api/parents/{parentId}/children/{childId}/handouts/{handoutId}")
    fun callDeleteHandout(
        @Path("parentId") parentId: String,
        @Path("childId") childId: String,
        @Path("handoutId") handoutId: String
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * The body's mark_as_liked chooses like or unlike, and the answer carries the updated handout.
     */
    @PUT("api/handouts/{handoutId}/like")
    fun callSetLike(
        @Path("handoutId") handoutId: String,
        @Body setLikeFavRequest: HandoutSetLikeRequest
    ): Observable<Response<HandoutSetLikeFavouriteResponse>>

    /**
     * The body's mark_as_favourite chooses mark or unmark, and the answer returns the updated
     * handout with its flags.
     */
    @PUT("api/handouts/{handoutId}/favourite")
    fun callSetFavourite(
        @Path("handoutId") handoutId: String,
        @Body setFavRequest: HandoutSetFavouriteRequest
    ): Observable<Response<HandoutSetLikeFavouriteResponse>>

    // Records, prescriptions, certificates, invoices

    @GET("api/parents/{parentId}/children/{childId}/records")
    fun callGetMedicalHistoryRecords(
        @Path("parentId") parentId: String?,
        @Path("childId") childId: String?
    ): Observable<Response<GetMedicalHistoryRecords>>

    /**
     * Same parent and patient path as the records call, but returns invoices.
     */
    @GET("api/parents/{parentId}/children/{childId}/invoices")
    fun callGetMedicalHistoryInvoice(
        @Path("parentId") parentId: String?,
        @Path("childId") childId: String?
    ): Observable<Response<GetMedicalHistoryInvoice>>

    /**
     * Adds all listed records in one request.
     */
    @POST("api/parents/{userId}/children/{childId}/records")
    fun callAddRecords(
        @Path("userId") userId: String,
        @Path("childId") childId: String,
        @Body addRecordRequest: AddRecordRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Deletes one record of the patient by its id.
     */
    @DELETE("api/parents/{parentId}/children/{childId}/records/{recordId}")
    fun callDeleteRecords(
        @Path("parentId") parentId: String,
        @Path("childId") childId: String,
        @Path("recordId") recordId: String
    ): Observable<Response<CommonResponse<Any>>>

    // Vitals and growth charts

    @GET("api/children/{childId}/anthropometries")
    fun callGetUploadWeightHeightList(@Path("childId") childId: String): Observable<Response<GetUploadWeightHeightListResponse>>

    /**
     * Both add and update send an AddWeightHeightRequest wrapping one measurement record.
     */
    @POST("api/children/{childId}/anthropometries")
    fun callAddUploadWeightHeight(
        @Path("childId") childId: String,
        @Body request: AddWeightHeightRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * The anthropometricId is the record id from callGetUploadWeightHeightList.
     */
    @PUT("api/children/{childId}/anthropometries/{anthropometricId}")
    fun callUpdateUploadWeightHeight(
        @Path("childId") childId: String,
        @Path("anthropometricId") anthropometricId: String,
        @Body request: AddWeightHeightRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * Deletes one measurement record by the same id used for updating.
     */
    @DELETE("api/children/{childId}/anthropometries/{anthropometricId}")
    fun callDeleteUploadWeightHeight(
        @Path("childId") childId: String,
        @Path("anthropometricId") anthropometricId: String
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * The type and chart_type values both become query parameters; the answer holds the percentile
     * curves and the patient's own points.
     */
    @GET("api/children/{childId}/growth")
    fun callGetGrowthChartDetails(
        @Path("childId") childId: String,
        @Query("type") type: String,
        @Query("chart_type") chartType: String
    ): Observable<Response<GrowthChartResponse>>

    // Milestones and vaccines

    @GET("api/parents/{userId}/children/{childId}/milestones")
    fun callGetChildMilestones(
        @Path("userId") userId: String,
        @Path("childId") childId: String
    ): Observable<Response<MilestoneListResponse>>

    /**
     * Retrofit binds by annotation, not position, yet Kotlin callers must pass the body before the
     * milestone id here, unlike callEditMilestone.
     */
    @POST("api/parents/{userId}/children/{childId}/milestones/{milestoneId}")
    fun callAddMilestone(
        @Path("userId") userId: String,
        @Path("childId") childId: String,
        @Body request: AddUpdateMilestoneRequest,
        @Path("milestoneId") milestoneId: String
    ): Observable<Response<AddUpdateMilestoneResponse>>

    /**
     * Edits an existing milestone entry of the patient, with the milestone id before the body.
     */
    @PUT("api/parents/{userId}/children/{childId}/milestones/{milestoneId}")
    fun callEditMilestone(
        @Path("userId") userId: String,
        @Path("childId") childId: String,
        @Path("milestoneId") milestoneId: String,
        @Body request: AddUpdateMilestoneRequest
    ): Observable<Response<AddUpdateMilestoneResponse>>

    /**
     * The answer is already grouped, with header rows before their vaccines.
     */
    @GET("api/parents/{userId}/children/{childId}/vaccines")
    fun callGetChildVaccines(
        @Path("userId") userId: String,
        @Path("childId") childId: String
    ): Observable<Response<VaccineListResponse>>

    // Lab trends

    @GET("api/parents/{userId}/children/{childId}/lab-trends")
    fun callGetLabTrends(
        @Path("userId") userId: Int?,
        @Path("childId") childId: Int?
    ): Observable<Response<LabTrendListResponse>>

    /**
     * Ids are Int? here while other calls use String; an Int such as 42 becomes the segment "42".
     */
    @POST("api/parents/{userId}/children/{childId}/lab-trends")
    fun postAddLabTrendTestValuesList(
        @Path("userId") userId: Int?,
        @Path("childId") childId: Int?,
        @Body request: AddLabTrendValueRequest
    ): Observable<Response<CommonResponse<Any>>>

    /**
     * The valueId addresses one recorded value, and the body reuses the add-values request type.
     */
    @PUT("api/parents/{userId}/children/{childId}/lab-trends/{valueId}")
    fun callUpdateLabTrendValue(
        @Path("userId") userId: Int?,
        @Path("childId") childId: Int?,
        @Path("valueId") valueId: String,
        @Body request: AddLabTrendValueRequest
    ): Observable<Response<CommonResponse<Any>>>
}
