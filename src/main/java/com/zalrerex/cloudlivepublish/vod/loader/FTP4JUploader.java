/*
 * Wraps an ftp4j FTPClient to upload one local file into a remote directory, resuming from the
 * size already on the server. connect stores the host and login details, so uploadFile can
 * reconnect after a dropped session. uploadFile checks the remote directory and creates it if
 * missing, works out the resume offset, then runs a blocking upload through MyTransferListener.
 * MyTransferListener forwards ftp4j events to an FTPDataTransferProxyListener and reports
 * cumulative sizes. abort and disConnect may be called from another thread to stop the transfer or
 * close the session.
 */
package com.zalrerex.cloudlivepublish.vod.loader;

import android.text.TextUtils;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FTP4JUploader {


	private static String className = FTP4JUploader.class.getName();

	/**
	 * Adapts ftp4j's per-chunk byte counts into cumulative totals for the proxy listener, which
	 * may be null.
	 */
	static class MyTransferListener implements FTPDataTransferListener {
		private long totalSize = 0;
		private long transferredSize = 0;
		private FTPDataTransferProxyListener proxyListener;

		public MyTransferListener(long totalSize, long offset, FTPDataTransferProxyListener proxyListener) {
			super();
			this.totalSize = totalSize;
			// The count starts at the resume offset: resuming at 4000 bytes, a first 1024-byte
			// chunk reports 5024 of the total.
			this.transferredSize = offset;
			this.proxyListener = proxyListener;
		}

		public void aborted() {
			if(proxyListener != null) {
				proxyListener.aborted();
			}
		}

		public void completed() {
			if(proxyListener != null) {
				proxyListener.completed();
			}
		}

		public void failed() {
			if(proxyListener != null) {
				proxyListener.failed();
			}
		}

		public void started() {
			if(proxyListener != null) {
				proxyListener.started();
			}
		}

		public void transferred(int length) {
			transferredSize += length;
			if(proxyListener != null) {
				proxyListener.progress(totalSize, transferredSize);
			}
		}
	}

	private FTPClient client;
	private String host;
	private String username;
	private String password;
	private int port;

	public FTP4JUploader() {
		client = new FTPClient();
	}

	/**
	 * 检查远程目录，返回-1表示无法访问（不存在）
	 */
	private static int checkRemoteDirectory(FTPClient client, String dirPath) {
		// Returns 1 for a directory, 0 when the path seems not to be a directory, and -1 when it
		// cannot be reached; uploadFile creates the directory only on -1.
		int result = 1;

		FTPFile[] children;
		try {
			children = client.list(dirPath);
		} catch (java.lang.Exception e) {
			return -1;
		}

		// 通过获取到的文件列表来进行判断
		if(children.length == 1) {
			FTPFile firstChild = children[0];
			// A lone non-directory entry could be dirPath itself if it is a file; listing
			// dirPath/name returns one entry only when that entry sits inside dirPath.
			if(firstChild.getType() != FTPFile.TYPE_DIRECTORY) {
				String firstChildPath = dirPath + File.separator + firstChild.getName();

				try {
					if(client.list(firstChildPath).length == 1) {
						return 1;
					}
				} catch (java.lang.Exception e) {
					return 0;
				}
				result = 0;
			}
		} else if(children.length == 0) { //空目录或不存在，尝试进入目录判断

			// An empty listing may mean an empty or a missing directory, so entering it and going
			// back up tells them apart without leaving the working directory changed.
			try {
				client.changeDirectory(dirPath);
				client.changeDirectoryUp();
			} catch (java.lang.Exception e) {
				result = -1;
			}

		}

		return result;
	}

	public void abort() {
		if(client != null) {
			try {
				// true sends an ABOR command so the server stops too; uploadFile then ends with
				// FTPAbortedException.
				client.abortCurrentDataTransfer(true);
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 建立连接
	 * @param host 域名或IP
	 * @param port 端口号
	 * @param username 用户名
	 * @param password 密码
	 * @return 连接成功返回true
	 * @throws FTPException
	 * @throws IOException
	 * @throws FTPIllegalReplyException
	 */
	public boolean connect(String host, int port, String username, String password) throws FTPException, IOException, FTPIllegalReplyException {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;

		// A live session is closed first so the new host and login are used.
		if(client.isConnected()) {
			disConnect();
		}
		client.connect(host, port);
		client.login(username, password);
		client.setType(FTPClient.TYPE_BINARY);
		// File names are sent in GBK, so non-ASCII names must be encodable in that charset.
		client.setCharset("gbk");

		// 设置被动模式
		client.setPassive(true);
		return true;
	}

	/**
	 * 断开FTP连接
	 * @return 总是返回true
	 */
	public boolean disConnect() {
		boolean isOff = true;
		if (this.client != null && this.client.isConnected()) {
			try {
				// A polite disconnect is tried first and a forced one only if that fails; the
				// method returns true either way.
				client.disconnect(true);
			} catch (java.lang.Exception e) {
				try {
					client.disconnect(false);
				} catch (java.lang.Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return isOff;
	}

	/**
	 * 判断是否已连接
	 * @return 已连接返回true
	 */
	public boolean isConnected() {
		return client.isConnected();
	}


	/**
	 * 上传文件
	 * @param localFullPath 本地文件路径
	 * @param remoteDirPath 远程目录路径
	 * @param listener 进度监听
	 * @throws IOException 上传过程中出错
	 * @throws FTPException 上传过程中出错
	 * @throws FTPIllegalReplyException 上传过程中出错
	 * @throws FTPDataTransferException 上传过程中出错
	 * @throws FTPAbortedException 上传过程中出错
	 */
	public void uploadFile(String localFullPath, String remoteDirPath, FTPDataTransferProxyListener listener)
			throws IOException, FTPException, FTPIllegalReplyException, FTPDataTransferException, FTPAbortedException {
		File srcFile = new File(localFullPath);
		if (!srcFile.exists()) {
			throw new FileNotFoundException(srcFile.getAbsolutePath());
		}
		// A session lost between uploads is re-opened with the stored details; if connect was
		// never called there is no host, so it throws.
		if(!isConnected()) { //断线了重新连
			if(TextUtils.isEmpty(host)) { throw new IllegalStateException("FTPClient not connected"); }
			connect(host, port, username, password);
		}

		String fileName = srcFile.getName();
		long fileTotalSize = srcFile.length();
		try {
			if (checkRemoteDirectory(client, remoteDirPath) == -1) {// 不存在就新建目录
				client.createDirectory(remoteDirPath);
			}
			client.changeDirectory(remoteDirPath);

			// 获取服务器上已有文件的大小
			long offset = 0;

			try {
				// If the size request fails, for example when the remote file is absent, offset
				// stays 0 and the whole file is sent.
				offset = client.fileSize(fileName);
				StringBuilder sb = new StringBuilder();
				sb.append("serverSize:");
				sb.append(offset);
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

			// 服务器上的文件不小于本地文件时删除后重新上传
			if (offset > 0 && fileTotalSize <= offset) {
				client.deleteFile(fileName);
				offset = 0;
			}

			MyTransferListener myTransferListener = new MyTransferListener(fileTotalSize, offset, listener);


			if(offset > 0) {
				FileInputStream is = new FileInputStream(srcFile);
				// Resuming passes the offset twice: as the server restart position and as the
				// number of bytes to skip in the local stream, so both sides stay aligned.
				client.upload(fileName, is, offset, offset, myTransferListener);
			} else {
				client.upload(srcFile, myTransferListener);
			}
		} catch (FTPDataTransferException e) {
			throw e;
		} catch (FTPAbortedException e) {
			throw e;
		} catch (java.lang.Exception e) {
			throw e;
		}
	}

	/**
	 * FTP上传进度监听
	 */
	public interface FTPDataTransferProxyListener {
		/**
		 * 上传完成时调用
		 */
		void completed();

		/**
		 * 开始上传时会走此方法
		 */
		void started();

		/**
		 * 进度
		 * @param totalSize 总大小
		 * @param transferredSize 已传输大小
		 */
		void progress(long totalSize, long transferredSize);

		/**
		 * 上传发生错误时调用
		 */
		void failed();

		/**
		 * 取消上传时调用
		 */
		void aborted();
	}
}
