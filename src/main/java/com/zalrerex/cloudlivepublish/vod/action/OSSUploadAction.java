/*
 * Uploads a video file to Alibaba OSS as a resumable upload, using STS credentials that come with
 * the server info, and reports progress, finish, cancel or failure to the inherited callback.
 * upload builds a new OSSClient, cancelling any unfinished task first, then hands the bucket,
 * object key, path and Base64 callback to asyncPutObject. asyncPutObject starts the SDK task, and
 * its completion callback ends in reset, which cancels an unfinished task, drops the client and
 * clears the uploading flag. cancel cancels the task, and the SDK reports this as a canceled
 * ClientException.
 */
package com.zalrerex.cloudlivepublish.vod.action;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.common.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * OSS上传
 */
public class OSSUploadAction extends AbstractUploadAction {

	private OSSAsyncTask resumableTask;
	/**
	 * A weak reference to the application context is kept so this action does not hold an
	 * Activity.
	 */
	private WeakReference<Context> contextRef;
	private OSS ossClient;

	public OSSUploadAction(Context context) {
		this.contextRef = new WeakReference<>(context.getApplicationContext());
	}

	/**
	 * 重置状态
	 */
	final void reset() {
		// The task is cancelled only if it is still running; after onSuccess or a cancel it is
		// skipped, so reset can run from either callback.
		if(resumableTask != null && !resumableTask.isCompleted() && !resumableTask.isCanceled()) {
			resumableTask.cancel();
		}

		resumableTask = null;
		ossClient = null;

		uploading = false;
	}

	/**
	 * 通知失败
	 */
	final void notifyFailed() {
		reset();
		if(callback != null) {
			callback.onFailed(resInfo);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		if (resumableTask != null) {
			resumableTask.cancel();
		}
	}

	/**
	 * Needs ossClient, which upload creates just before calling it. With an empty object key it
	 * returns without any callback.
	 */
	public void asyncPutObject(final String bucket, final String object, String localPath, String callback) {
		OSSLog.logDebug("upload start");
		if (object.equals("")) {
			Log.w("AsyncPutImage", "ObjectNull");
			return;
		}

		final File file = new File(localPath);
		// A missing file is reported through onFailed, not thrown as the FTP action does.
		if (!file.exists()) {
			OSSLog.logDebug("FileNotExist:" + localPath);
			notifyFailed();
			return;
		}

		// The SDK keeps its checkpoint records under external storage, so a later upload of the
		// same file can continue where this one stopped.
		String recordDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oss_record/";
		File recordDir = new File(recordDirectory);
		if (!recordDir.exists()) {
			recordDir.mkdirs();
		}

		// 创建断点上传请求，参数中给出断点记录文件的保存路径，供SDK中使用，以实现断点上传，多次上传。
		ResumableUploadRequest request = new ResumableUploadRequest(bucket, object, localPath, recordDirectory);
		// 若需要保留上传失败的文件，需要将该参数置为false
		request.setDeleteUploadOnCancelling(false);
		// 启用CRC校验
		request.setCRC64(OSSRequest.CRC64Config.YES);
		if (callback != null) {
			// callback is Base64 text of a flat JSON object, decoded to a string map and attached
			// as the request's callback parameters.
			byte[] buffer = Base64.decode(callback, Base64.DEFAULT);
			String callbackParamsStr = new String(buffer);
			Map<String, String> params = new Gson().fromJson(callbackParamsStr, new TypeToken<Map<String, String>>() {}.getType());
			request.setCallbackParam(params);
		}
		// 设置进度回调。
		request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
			@Override
			public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
				// currentSize is cumulative; the delta is taken from the stored size: stored 2048
				// and current 3072 report 1024, and max(0, …) stops a negative value.
				long last = resInfo.getFinishSize();
				resInfo.setFinishSize(currentSize);

				if(OSSUploadAction.this.callback != null) {
					OSSUploadAction.this.callback.onProgress(resInfo, Math.max(0, currentSize - last));
				}
			}
		});

		// 发起上传请求。
		resumableTask = ossClient.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
			@Override
			public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
				reset();
				if(OSSUploadAction.this.callback != null) {
					OSSUploadAction.this.callback.onFinish(resInfo);
				}
			}

			@Override
			public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
				// A cancel comes back as a canceled ClientException; it turns into onCancel only
				// while the upload is still marked active, and is dropped otherwise.
				if(clientException != null && clientException.isCanceledException()) {
					if(uploading){
						reset();
						if(OSSUploadAction.this.callback != null){
							OSSUploadAction.this.callback.onCancel(resInfo);
						}
					}
					return;
				}
				// Any other client or service error is reported through onFailed, after reset.
				notifyFailed();
			}
		});
	}

	@Override
	public void upload(VODResInfo resInfo, UploadServerBean serverBean) throws Exception {
		this.resInfo = resInfo;
		UploadServerBean.OssBean ossBean = serverBean.oss;

		// An unfinished task from an earlier call is cancelled first so that two uploads do not
		// share this action's state.
		if(resumableTask != null && !resumableTask.isCanceled() && !resumableTask.isCompleted()) {
			resumableTask.cancel();
			resumableTask = null;
		}

		String accessKey = ossBean.accessKeyId;
		String secretKey = ossBean.accessKeySecret;
		String token = ossBean.securityToken;
		String endpoint = ossBean.endpoint;

		OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(accessKey, secretKey, token);
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(2); // 失败后最大重试2次

		// A new client is built for each upload because the STS key, secret and token come with
		// each server bean.
		ossClient = new OSSClient(contextRef.get(), endpoint, provider, conf);

		// dir is joined with no separator, so it must end with one: "vod/" and "a.mp4" give
		// "vod/a.mp4".
		String objectKey = ossBean.dir + FileUtils.getFileName(this.resInfo.getFilePath());
		asyncPutObject(ossBean.bucket, objectKey, this.resInfo.getFilePath(), ossBean.callback_base64);
	}
}
