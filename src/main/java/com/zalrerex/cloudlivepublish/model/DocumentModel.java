/*
 * Fetches document data from the server and passes it to caller callbacks: one document's detail
 * by id or by URL, and the office document list. The id and list requests build a call through
 * ApiService, store it in currentCall, register it with addActiveCall and enqueue it. They then
 * map the HTTP status and the parsed code, msg and data onto the callback. The URL request instead
 * subscribes a BaseObserver and parses the JSON by hand. Results arrive asynchronously, and each
 * id or list request overwrites currentCall.
 */
package com.zalrerex.cloudlivepublish.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.http.BaseObserver;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.PicturesBean;
import com.zalrerex.cloudlivepublish.model.gson.DocDetailGson;
import com.zalrerex.cloudlivepublish.model.gson.DocListGson;
import com.zalrerex.common.utils.LogUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 获取文档数据model
 */

public class DocumentModel extends BaseModel {
    /**
     * Tag used when loadOfficeDocumentList logs the raw response body.
     */
    static final String TAG = DocumentModel.class.getName();

    /**
     * Loads one document's detail. The callback may be null. -10001 means the call could not be
     * created or the body did not parse, -10002 means an HTTP error status or a body that could not
     * be read. Any other failure code comes from the server.
     */
    public void loadDocument(@NonNull String docId, LoadDocumentCallback callback) {
        // Null means no call could be built, so the failure is reported at once on the calling
        // thread and nothing is registered.
        currentCall = ApiService.loadDocument(docId);
        if (currentCall == null) {
            if (callback != null) callback.onDataLoadFail(-10001, "加载失败");
            return;
        }

        addActiveCall(currentCall);
        currentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (callback != null) {
                    try {
                        // A non-2xx status is turned into an IOException so it shares the catch
                        // below and is reported as -10002, the same code as a body that cannot be
                        // read.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        DocDetailGson detailGson = DocDetailGson.objectFromData(response.body().string());
                        if (detailGson == null) {
                            callback.onDataLoadFail(-10001, "加载失败");
                            return;
                        }
                        // Success needs both code 0 and a data object. For example, code 0 with
                        // data null falls to the else branch and becomes onDataLoadFail(0,
                        // "加载失败"), so a failure can carry code 0.
                        if (detailGson.code == 0 && detailGson.data != null) {
                            callback.onDataLoaded(detailGson.data);
                        } else {
                            // The server's msg is passed on only with a non-zero code; an empty
                            // msg is replaced by the generic text while the server's code is kept.
                            if (detailGson.code != 0 && !TextUtils.isEmpty(detailGson.msg)) {
                                callback.onDataLoadFail(detailGson.code, detailGson.msg);
                                return;
                            }
                            callback.onDataLoadFail(detailGson.code, "加载失败");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.d(e.getMessage());
                        callback.onDataLoadFail(-10002, "加载失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled call ends silently, with no callback and no removeActiveCall.
                if (call.isCanceled()) return;
                removeActiveCall(call);
                if (callback != null) callback.onDataLoadFail(-10002, "加载失败");
            }

        });
    }

    /**
     * Loads a document's picture list from a full URL. Local failures here use the positive code
     * 10006, unlike the negative codes of loadDocument, and carry the exception text when one was
     * thrown.
     */
    public void loadDocumentByUrl(@NonNull String url, LoadDocumentCallback callback) {
        ApiService.loadDocumentByUrl(url, new BaseObserver<ResponseBody>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (callback != null) {
                    callback.onDataLoadFail(10006, e.toString());
                }
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                super.onNext(responseBody);
                // With a null callback or body the result is dropped and nothing is reported.
                if (callback == null || responseBody == null) return;
                try {
                    String json = responseBody.string();
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObj = new JSONObject(json);

                        // A missing code reads as -1, so a body without one is reported as a
                        // failure with its msg, or "请求失败" when msg is absent too.
                        int code = jsonObj.optInt("code", -1);
                        if (code != 0) {
                            String msg = jsonObj.optString("msg", "请求失败");
                            callback.onDataLoadFail(code, msg);
                            return;
                        }

                        DocDetailBean detailBean = new DocDetailBean();
                        // data is read as text and parsed again as an array; when it is missing,
                        // the empty string makes the JSONArray constructor throw, which the catch
                        // reports as 10006.
                        JSONArray dataArr = new JSONArray(jsonObj.optString("data", ""));
                        // The id comes from the top-level docId field, not from inside data, and
                        // is "-1" when absent.
                        detailBean.id = jsonObj.optString("docId", "-1");

                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds PicturesBean objects rather than plain maps.
                        Type type = new TypeToken<List<PicturesBean>>() {
                        }.getType();
                        detailBean.pictures = new Gson().fromJson(dataArr.toString(), type);
                        callback.onDataLoaded(detailBean);
                    } else {
                        callback.onDataLoadFail(10006, "请求失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onDataLoadFail(10006, e.toString());
                    }
                }
            }

        });
    }

    /**
     * 获取office文档列表（文件类型 2）
     */
    public void loadOfficeDocumentList(@NonNull String type, final LoadDocumentListCallback callback) {
        currentCall = ApiService.loadDocumentList(type, 2);
        if (currentCall == null) {
            callback.onDataLoadFail(-10001, "加载失败");
            return;
        }
        addActiveCall(currentCall);
        currentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The call leaves the active set as soon as any response arrives, whatever its
                // status.
                removeActiveCall(call);
                if (callback != null) {
                    try {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        String json = response.body().string();
                        LogUtils.d(TAG, json);
                        DocListGson listGson = DocListGson.objectFromData(json);
                        if (listGson == null) {
                            callback.onDataLoadFail(-10001, "加载失败");
                            return;
                        }
                        if (listGson.code == 0 && listGson.data != null) {
                            // A present but empty list is not a failure: it goes to
                            // onDataNotAvailable, while a non-empty list goes to onDataLoaded.
                            if (listGson.data != null && !listGson.data.isEmpty()) {
                                callback.onDataLoaded(listGson.data);
                            } else {
                                callback.onDataNotAvailable();
                            }

                        } else {
                            // Same mapping as in loadDocument: code 0 reaches this branch only
                            // with null data, giving onDataLoadFail(0, "加载失败").
                            if (listGson.code != 0 && !TextUtils.isEmpty(listGson.msg)) {
                                callback.onDataLoadFail(listGson.code, listGson.msg);
                                return;
                            }
                            callback.onDataLoadFail(listGson.code, "加载失败");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onDataLoadFail(-10002, "加载失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Logging is wrapped so an exception while logging cannot stop the failure report
                // below.
                try {
                    LogUtils.d(t.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (call.isCanceled()) return;
                removeActiveCall(call);
                if (callback != null) {
                    callback.onDataLoadFail(-10002, "加载失败");
                }
            }
        });
    }


    /**
     * Receiver for loadDocument and loadDocumentByUrl; onDataLoadFail gets -10001, -10002, 10006
     * or the server's own code.
     */
    public interface LoadDocumentCallback {
        void onDataLoaded(DocDetailBean docData);

        void onDataLoadFail(int errorCode, String message);
    }

    /**
     * Receiver for loadOfficeDocumentList; onDataNotAvailable marks a successful reply whose list
     * is empty, kept apart from failure.
     */
    public interface LoadDocumentListCallback {
        void onDataLoaded(@NonNull List<DocDataBean> list);

        void onDataLoadFail(int errorCode, String message);

        void onDataNotAvailable();
    }
}
