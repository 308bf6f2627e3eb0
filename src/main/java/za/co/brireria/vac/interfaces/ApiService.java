/*
 * Declares the Retrofit HTTP endpoints the app calls: device position and status reports, alerts,
 * access-status updates, clocking uploads with files, and visitor code lookups. Each method
 * returns an unexecuted Call, so the caller chooses whether to execute or enqueue it. Most methods
 * take the key as an Authorization header, but getVisitorReason and verifyCode declare none. Form
 * methods send each String argument as a URL-encoded field named in its annotation.
 */
package za.co.brireria.vac.interfaces;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import za.co.brireria.vac.model.ApiResponse;

public interface ApiService {
    /**
     * Shares the PUT api/device.json endpoint with sendGPS; the two differ by their field sets and
     * the task value. Here the whole batch of locations travels as one JSON string in the
     * locations field.
     */
    @FormUrlEncoded
    @PUT("api/device.json")
    Call<ApiResponse> offlineBatchLocation(
            @Header("Authorization") String authorization,
            @Field("task") String task,
            @Field("imei") String imei,
            @Field("lat") String lat,
            @Field("lng") String lng,
            @Field("charging") String appIsCharging,
            @Field("batt_lvl") String battLevel,
            @Field("locations") String json);


    @FormUrlEncoded
    @POST("api/v2/alert")
    Call<ApiResponse> sendAlert(
            @Header("Authorization") String authorization,  // API Key
            @Field("imei") String deviceId,
            @Field("gps_lat") String gpsLat,
            @Field("gps_long") String gpsLong,
            @Field("alert_type_id") String alertTypeID,
            @Field("alarm_code") String alarmCode,
            @Field("alert_text") String alertMessage,
            @Field("event_time") String eventTime
    );


    @FormUrlEncoded
    @PUT("api/device.json")
    Call<ApiResponse> sendGPS(
            @Header("Authorization") String authorization,  // API Key
            @Field("imei") String deviceId,
            @Field("lat") String latitude,
            @Field("lng") String longitude,
            @Field("version") String appVersion,
            @Field("sim_serial") String simSerial,
            @Field("device") String deviceName,
            @Field("batt_lvl") String appBattLvl,
            @Field("task") String task,
            @Field("created_date") String currentDate,
            @Field("charging") String appIsCharging,
            @Field("signal_strength") String signalStrength
    );

    /**
     * The path argument replaces {path} in the URL, so the caller picks the route prefix; the Void
     * result means any response body is discarded.
     */
    @FormUrlEncoded
    @POST("{path}/update-access-status")
    Call<Void> updateAccessStatus(
            @Header("Authorization") String authorization,  // API Key
            @Path("path") String path,
            @Field("log_id") String logID,
            @Field("access_status") String access_status,
            @Field("imei") String deviceID
    );

    /**
     * Each text value must be wrapped in a RequestBody and goes out as a part named in its
     * annotation; the file parts carry their own names.
     */
    @Multipart
    @POST("clocking/attach.json")
    Call<ApiResponse> uploadClockingData(
            @Header("Authorization") String authorization,  // API Key
            @Part("timestamp") RequestBody timestamp,
            @Part("fingerprint_verified") RequestBody fingerPrintVerified,
            @Part("log_id") RequestBody logID,
            @Part("imei") RequestBody deviceId,
            @Part("version") RequestBody appVersion,
            @Part("photo_mismatch") RequestBody photoMismatch,
            @Part("show_photo_verification") RequestBody showPhotoVerification,
            @Part("timezone") RequestBody timeZone,
            @Part("gps_lat") RequestBody gpsLat,
            @Part("gps_long") RequestBody gpsLng,
            @Part List<MultipartBody.Part> fileParts
    );
    @FormUrlEncoded
    @POST("api/v3/verify-code.json")
    Call<ApiResponse> getVisitorReason(
            @Field("imei") String deviceId
    );

    @FormUrlEncoded
    @POST("api/v3/access-visitor-request/verify-code")
    Call<ApiResponse> verifyCode(
            @Field("imei") String deviceId,
            @Field("code") String pinCode
    );
}
