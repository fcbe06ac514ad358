/*
 * Retrofit endpoints that POST to a full URL given per call, sent either as form-encoded fields or
 * as a raw request body.
 */
package com.zalrerex.liblog.net;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface LogApi {
    @FormUrlEncoded
    @POST
    Observable<ResponseBody> postRxRequest(@Url String url, @FieldMap Map<String, String> map);

    /**
     * Only the response status comes back; the body is discarded.
     */
    @POST
    Observable<Response<Void>> postRequestNoBody(@Url String url, @Body RequestBody body);
}
