package com.soldarel.connect.network;

import com.soldarel.connect.model.appointment.GetClinicListResponse;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The clinic-list call, declared in Java so that Kotlin callers may read its list as List or MutableList
 * (the screens use both).
 */
public interface ClinicListApi {

    /**
     * Clinics of a doctor with their sessions and status on the given (UTC) date.
     */
    @GET("api/doctors/{doctorId}/clinics")
    Observable<Response<List<GetClinicListResponse>>> callGetClinicList(@Path("doctorId") String doctorId,
                                                                         @Query("date") String date);
}
