/*
 * Uploads a recorded video file to an FTP server through FTP4JUploader and reports the outcome to
 * the inherited callback. upload stores the resource and server info, connects, then blocks in
 * uploadFile while the anonymous listener turns transfer events into progress, finish, failure or
 * abort callbacks. On completion it optionally posts the file name and MD5 to the server's api URL
 * before calling onFinish. cancel sets the inherited cancel state and aborts the transfer; the
 * aborted upload then lands in upload's catch block, which reports onCancel.
 */
package com.zalrerex.cloudlivepublish.vod.action;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.loader.FTP4JUploader;
import com.zalrerex.common.utils.AESUtils;
import com.zalrerex.common.utils.FileUtils;
import com.zalrerex.common.utils.MD5Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import it.sauronsoftware.ftp4j.FTPAbortedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * FTP上传
 */
public class FTPUploadAction extends AbstractUploadAction {

	/**
	 * One uploader, and so one FTP session, serves every upload made by this action; connect
	 * closes any live session before opening a new one.
	 */
	FTP4JUploader uploader;

	public FTPUploadAction() {
		this.uploader = new FTP4JUploader();
	}

	/**
	 * Receives transfer events from the uploader and reads the resInfo and serverBean fields that
	 * upload sets before the transfer starts.
	 */
	private FTP4JUploader.FTPDataTransferProxyListener listener = new FTP4JUploader.FTPDataTransferProxyListener() {
		@Override
		public void completed() {
			uploader.disConnect();
			/**
			 * 上传到FTP上传完成
			 */
			String api = serverBean.api;
			if (!TextUtils.isEmpty(api)) {
				// The MD5 below reads the whole file on the thread that delivers completed, before
				// the request is posted.
				HashMap<String, String> params = new HashMap<>();
				params.put("id", resInfo.getLiveId());
				params.put("act", "video");
				params.put("codes", serverBean.codes);
				params.put("fileName", FileUtils.getFileName(resInfo.getFilePath()));
				params.put("liveStatus", "stop");
				params.put("md5", MD5Utils.getMd5ByFile(resInfo.getFilePath()));
				// Both consumers are empty, so the notification's result or error never changes
				// the outcome: onFinish is called at once, without waiting for the post.
				ApiService.postRxRequest(api, params)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<Object>() {
							@Override
							public void accept(Object result) throws Exception {
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
							}
						});
			}

			// disConnect was already called above and skips a closed client, so this call mainly
			// clears the uploading flag.
			disconnectAndReset();
			if(callback != null) {
				callback.onFinish(resInfo);
			}
		}

		@Override
		public void started() {

		}

		@Override
		public void progress(long total, long transferred) {
			// transferred is cumulative, so the delta is found from the last stored size: last
			// 1000 and transferred 1500 give 500; max(0, …) keeps it from going negative if the
			// stored size is larger.
			long last = resInfo.getFinishSize();
			resInfo.setFinishSize(transferred);

			if(callback != null) {
				callback.onProgress(resInfo, Math.max(0, transferred - last));
			}
			// Cancellation is checked on every progress tick, so a pending cancel stops the
			// transfer at the next chunk.
			if(isCanceled()) {
				uploader.abort();
			}
		}

		@Override
		public void failed() {
			notifyFailed();
		}

		@Override
		public void aborted() {
			if(callback != null) {
				callback.onAborted(resInfo);
			}
		}
	};

	/**
	 * Returns false rather than throwing, so upload can report onFailed; the login name and
	 * password are produced by AESUtils from constant strings.
	 */
	private boolean connectServer(UploadServerBean bean) {
		String host = bean.host;
		int port = bean.port;
		String username = AESUtils.decrypt("CDBECFB940A89CCE63063EECE26E3932", "s");
		String password = AESUtils.decrypt("31ED65232AB045A0152E546BCA4E3DC32317193FBCFCB2C2BB2305C535F50502", "s");
		boolean flag = true;
		try {
			uploader.connect(host, port, username, password);
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}

		return flag;
	}

	/**
	 * 置状态并断开连接
	 */
	final void disconnectAndReset() {
		uploader.disConnect();
		uploading = false;
	}

	/**
	 * 通知失败
	 */
	final void notifyFailed() {
		disconnectAndReset();
		if(callback != null) {
			callback.onFailed(resInfo);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		uploader.abort();
	}

	/**
	 * 上传到FTP
	 * @param resInfo 文件资源信息
	 * @param serverBean 上传服务信息
	 * @throws Exception
	 */
	@Override
	public void upload(VODResInfo resInfo, UploadServerBean serverBean) throws Exception {
		this.resInfo = resInfo;
		this.serverBean = serverBean;

		// resInfo and serverBean are set first because notifyFailed and the listener read them.
		if (!connectServer(serverBean)) {
			notifyFailed();
			return;
		}

		File file = new File(resInfo.getFilePath());
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}

		try {
			uploader.uploadFile(file.getPath(), "/tfcloudlive", listener);
		} catch (Exception e) {
			// Errors other than an abort are rethrown to the caller, and no failure callback is
			// made for them here.
			if (!(e instanceof FTPAbortedException)) {
				e.printStackTrace();
				throw e;
			}

			// onCancel is sent only when the abort came from cancel and the upload was still
			// marked active, so a later reset does not report it twice.
			if (isCanceled() && uploading) {
				disconnectAndReset();
				if (callback != null) {
					callback.onCancel(this.resInfo);
				}
			}
		}
	}


}
