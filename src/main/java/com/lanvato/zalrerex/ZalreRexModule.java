/*
 * Connects the UZWebView script side to a cloud live-publishing SDK. Each jsmethod_ reads its
 * arguments from a UZModuleContext, calls a user, course, document, upload, socket, whiteboard,
 * live-stream or RTC presenter, and answers through the same context. Several methods share state.
 * setWhiteBoardView sets the whiteboard view and its presenter, initLiveManager sets the live
 * presenter and preview view, initRtcEngineKit sets the RTC presenter, getScanDocList fills the
 * scanned-document list, and the socket methods keep a listener map. Calls that use this state
 * need its set-up method to run first; many live and RTC methods otherwise reply with an error
 * naming the missing init, while whiteboard commands fall back to a presenter with no view.
 * Listener methods capture the context and reply through it on each event, encoding the event kind
 * as a numeric state field.
 */
package com.lanvato.zalrerex;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvato.zalrerex.Utils.MouleUtil;
import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.CloudLiveSdkIniter;
import com.zalrerex.cloudlivepublish.interfaces.IChat;
import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.interfaces.IDocument;
import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.interfaces.IMember;
import com.zalrerex.cloudlivepublish.interfaces.IQA;
import com.zalrerex.cloudlivepublish.interfaces.IScanFiles;
import com.zalrerex.cloudlivepublish.interfaces.IUploadDoc;
import com.zalrerex.cloudlivepublish.interfaces.IWhiteBoard;
import com.zalrerex.cloudlivepublish.interfaces.OnLiveDurationListener;
import com.zalrerex.cloudlivepublish.interfaces.OnSocketConnectListener;
import com.zalrerex.cloudlivepublish.interfaces.OnWhiteboardRecoverListener;
import com.zalrerex.cloudlivepublish.model.LiveInfo;
import com.zalrerex.cloudlivepublish.model.bean.ChatBean;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.MemberInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.QABean;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.CoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.CreateCoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.DocumentPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.LivePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.MemberPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.ScanFilesPreseneterImpl;
import com.zalrerex.cloudlivepublish.presenter.SettingManager;
import com.zalrerex.cloudlivepublish.presenter.SocketManager;
import com.zalrerex.cloudlivepublish.presenter.UploadDocPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.UserManager;
import com.zalrerex.cloudlivepublish.rtc.LiveRtcPresenterImpl;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.cloudlivepublish.whiteboard.OnWhiteboardPowerListenter;
import com.zalrerex.cloudlivepublish.whiteboard.WhiteBoardPresenterImpl;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public jsmethod_ method takes the UZModuleContext of one script call; fields such as
 * mWhiteBoardPresenterImpl, livePresenter, textureView and rtcPresenter are declared in
 * BaseZalreRexModule and shared across these calls.
 */
public class ZalreRexModule extends BaseZalreRexModule {
	/**
	 * Set by setWhiteBoardView and cleared by closeWhiteboard; the bring-to-front, show, hide and
	 * close methods test it for null before touching the view.
	 */
	private CloudWhiteBoardView whiteBoardView;
	public ZalreRexModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_test(UZModuleContext uzModuleContext) {
		// Has no effect besides an empty success reply.
		MouleUtil.succes(uzModuleContext);
	}

	/*用户管理*/
	//初始化SDK
	public void jsmethod_initCloudLive(final UZModuleContext uzContext) {
		// The reply always goes through success, so a failed init shows up only as status false
		// and never reaches the script's error callback.
		JSONObject ret = new JSONObject();
		try {
			// Runs the SDK init with the module's context; any exception it throws is caught below
			// and turned into the false status.
			CloudLiveSdkIniter.init(context());
			ret.put("status",true);
			uzContext.success(ret, false);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The same ret object is reused, and its status key is overwritten with false.
				ret.put("status",false);
				uzContext.success(ret, false);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	//==============================================UserManager=========================================
	//使用手机号密码登录
	public void jsmethod_loginByUserId(final UZModuleContext uzContext) {
		String userId = uzContext.optString("userId");
		String password = uzContext.optString("password");
		UserManager instance = UserManager.getInstance();
		// Login is asynchronous: this method returns at once, and exactly one of the two callbacks
		// below sends the reply.
		instance.login(context(), userId, password, new ILogin.LoginCallback() {
			@Override
			public void onLoginFail(int code, String msg) {
				// The SDK's failure code and message are passed unchanged into the err object
				// built by callbackForFailed.
				callbackForFailed(uzContext, code, msg);
			}

			@Override
			public void onLoginSuccess(UserBean userBean) {
				// The UserBean is not sent back here; the script reads it later through
				// getUserInfo.
				callbackForSuccess(uzContext);
			}
		});
	}
	//成功
	public void callbackForSuccess(UZModuleContext uzContext){
		// Shared success reply for both login methods and createCourse: ret carries only status
		// true.
		JSONObject ret = new JSONObject();
		try {
			ret.put("status",true);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//失败
	public void callbackForFailed(UZModuleContext uzContext,int code, String msg){
		// Error reply shape: ret carries status false and err carries the SDK's code and msg, and
		// both objects go to uzContext.error.
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status",false);
			err.put("code",code);
			err.put("msg",msg);
			uzContext.error(ret,err,false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//使用Token登录
	public void jsmethod_loginByToken(final UZModuleContext uzContext) {
		String token = uzContext.optString("token");
		UserManager instance = UserManager.getInstance();
		// Token login uses the same callback shape and the same shared success and failure replies
		// as loginByUserId.
		instance.login(context(), token, new ILogin.LoginCallback() {
			@Override
			public void onLoginFail(int code, String msg) {
				callbackForFailed(uzContext, code, msg);
			}

			@Override
			public void onLoginSuccess(UserBean userBean) {
				callbackForSuccess(uzContext);
			}
		});
	}
	//取消登录
	public void jsmethod_cancelLogin(final UZModuleContext uzContext) {
		UserManager instance = UserManager.getInstance();
		// Sends no reply, so any script callback given to cancelLogin is never called.
		instance.cancelLogin();
	}
	//登出方法
	public void jsmethod_logout(final UZModuleContext uzContext) {
		UserManager instance = UserManager.getInstance();
		// Logout also sends no reply.
		instance.logout(context());
	}
	//是否登录
	public void jsmethod_isLogin(final UZModuleContext uzContext) {
		UserManager instance = UserManager.getInstance();
		JSONObject ret = new JSONObject();
		try {
			ret.put("isLogin", instance.isLogin(context()));
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//获取用户信息
	public void jsmethod_getUserInfo(final UZModuleContext uzContext) {
		UserManager instance = UserManager.getInstance();
		JSONObject ret = new JSONObject();
		try {
			// The user is sent as a JSON string inside the reply, not as a nested object, so the
			// script must parse it again; Gson writes a null user as the text null.
			ret.put("userInfo",new Gson().toJson(instance.getUserInfo()));
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//释放资源
	public void jsmethod_destory(final UZModuleContext uzContext) {
		UserManager instance = UserManager.getInstance();
		// Releases UserManager without replying.
		instance.destroy();
	}

	/*课程功能点*/
	//创建默认模式课程
	public void jsmethod_createCourse(final UZModuleContext uzContext) {
		String courseName = uzContext.optString("courseName");
		String startTime = uzContext.optString("startTime");
		String endTime = uzContext.optString("endTime");
		// modeType is read without a default, and scenes defaults to 1; both go to the
		// five-argument createCourse, unlike createCurriculum further down, which uses the
		// four-argument form.
		int modeType = uzContext.optInt("modeType");
		int scenes = uzContext.optInt("scenes",1);
		ICourse.CreateCoursePresenter presenter = new CreateCoursePresenterImpl();
		presenter.createCourse(courseName,startTime,endTime,modeType,scenes, new ICourse.CreateCourseCallback() {
			@Override
			public void onCreateSuccess() {
				callbackForSuccess(uzContext);
			}

			@Override
			public void onCreateFail(int code, String msg) {
				callbackForFailed(uzContext,code, msg);
			}
		});
	}
	//获取课程列表
	public void jsmethod_loadCourses(final UZModuleContext uzContext){
		// A fresh presenter is made for each call, so its callbacks answer only this call's
		// context.
		ICourse.CoursePresenter presenter = new CoursePresenterImpl();
		presenter.loadCourses(new ICourse.LoadCoursesCallback() {
			@Override
			public void onLoadCoursesSuccess(List<CourseBean> data) {
				JSONObject ret = new JSONObject();
				try {
					// courseList is Gson text, not a JSON array, so the script parses it a second
					// time.
					ret.put("courseList",new Gson().toJson(data));
					uzContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//课程数据为空
			@Override
			public void onNoCourseData() {
				JSONObject ret = new JSONObject();
				try {
					// An empty list serializes to the text [], so an empty result has the same
					// shape as a list with courses.
					ret.put("courseList",new Gson().toJson(new ArrayList<String>()));
					uzContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	//==============================================WhiteBoard==========================================
	//配置白板
	public void jsmethod_setWhiteBoardView(final UZModuleContext uzContext) {
		// rect is optional. Without it the board sits at 0,0 and is 200 by 200. A rect missing w
		// or h keeps 200 for that side, and a missing x or y reads as 0.
		JSONObject rect = uzContext.optJSONObject("rect");
		int x = 0, y = 0, w = 200, h = 200;
		if (rect != null) {
			x = rect.optInt("x");
			y = rect.optInt("y");
			w = rect.optInt("w", w);
			h = rect.optInt("h", h);
		}

		// Each call builds a new view and a new presenter and stores both in fields, replacing
		// whatever an earlier call left there.
		whiteBoardView = new CloudWhiteBoardView(context());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
		params.leftMargin = x;
		params.topMargin = y;
		whiteBoardView.setLayoutParams(params);

		mWhiteBoardPresenterImpl = new WhiteBoardPresenterImpl();
		mWhiteBoardPresenterImpl.setWhiteboardView(whiteBoardView);
		// This module is registered as both the redo and the undo listener, so changes in edit
		// state come back through its own callbacks.
		mWhiteBoardPresenterImpl.setOnRedoableEditListener(this);
		mWhiteBoardPresenterImpl.setOnUndoableEditListener(this);
		String fixedOn = uzContext.optString("fixedOn");
		boolean fixed = uzContext.optBoolean("fixed");
		// fixedOn and fixed go straight to the four-argument insert even when fixedOn is empty;
		// initLiveManager instead switches to the two-argument insert in that case.
		insertViewToCurWindow(whiteBoardView, params, fixedOn, fixed);
	}
	/**
	 * The presenter that setWhiteBoardView bound to its view; before that, one with no view, whose
	 * calls do nothing.
	 */
	private IWhiteBoard.WhiteBoardPresenter whiteBoardPresenter() {
		return this.mWhiteBoardPresenterImpl != null ? this.mWhiteBoardPresenterImpl : new WhiteBoardPresenterImpl();
	}
	//开始发送画笔指令
	public void jsmethod_startSendOperateCommand(final UZModuleContext uzContext) {
		// This and the page, drawing and scroll methods below call the presenter stored by
		// setWhiteBoardView.
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.startSendOperateCommand();
	}
	//结束发送画笔指令
	public void jsmethod_stopSendOperateCommand(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.stopSendOperateCommand();
	}
	//下一页
	public void jsmethod_nextPage(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.nextPage();
	}
	//上一页
	public void jsmethod_prePage(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.prePage();
	}
	//跳页
	public void jsmethod_gotoPage(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		// position goes to gotoPage unchanged, with no range check here.
		mWhiteBoardPresenterImpl.gotoPage(uzContext.optInt("position"));
	}
	//获取当前页数
	public void jsmethod_getCurrentPage(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		// Read synchronously. Before setWhiteBoardView, this asks a fresh presenter that has no
		// view.
		int currentPage = mWhiteBoardPresenterImpl.getCurrentPage();
		JSONObject ret = new JSONObject();
		try {
			ret.put("currentPage",currentPage);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//获取总页数
	public void jsmethod_getTotalPage(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		int totalPage = mWhiteBoardPresenterImpl.getTotalPage();
		JSONObject ret = new JSONObject();
		try {
			ret.put("totalPage",totalPage);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//撤销
	public void jsmethod_undoDrawable(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.undoDrawable();
	}
	//重做
	public void jsmethod_redoDrawable(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.redoDrawable();
	}
	//清空页
	public void jsmethod_clearPage(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.cleanPage();
	}
	//设置画笔颜色
	public void jsmethod_setPaintColor(final UZModuleContext uzContext) {
		String color = uzContext.optString("color");
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		// UZUtility.parseCssColor turns the CSS-style color text into the int color that
		// setPaintColor takes.
		mWhiteBoardPresenterImpl.setPaintColor(UZUtility.parseCssColor(color));
	}
	//设置文本大小
	public void jsmethod_setTextSize(final UZModuleContext uzContext) {
		int textSize = uzContext.optInt("textSize");
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		// textSize is handed over without scaling or bounds.
		mWhiteBoardPresenterImpl.setTextSize(textSize);
	}
	//设置线条大小
	public void jsmethod_setStrokeSize(final UZModuleContext uzContext) {
		int stokeSize = uzContext.optInt("strokeSize");
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.setStrokeSize(stokeSize);
	}
	//设置画笔模式
	public void jsmethod_setDrawType(final UZModuleContext uzContext) {
		String drawType = uzContext.optString("drawType");
		// An unknown or empty drawType leaves type at 0, the same as path. For example, clear
		// gives 15, oval gives 3, and an unlisted word such as eraser gives 0.
		int type = 0;
		if ("path".equals(drawType)){
			type = 0;
		}else if ("line".equals(drawType)){
			type = 1;
		}else if ("rectangle".equals(drawType)){
			type = 2;
		}else if ("oval".equals(drawType)){
			type = 3;
		}else if ("arrow".equals(drawType)){
			type = 4;
		}else if ("text".equals(drawType)){
			type = 5;
		}else if ("dotted_line".equals(drawType)){
			type = 6;
		}else if ("image".equals(drawType)){
			type = 7;
		}else if ("clear".equals(drawType)){
			type = 15;
		}
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.setDrawType(type);
	}

	//添加新的白板页
	public void jsmethod_addWhiteBoard(final UZModuleContext uzModuleContext) {
		// Unlike the other board commands, this one refuses to fall back to an unbound presenter,
		// because it needs the real page list to pick an id.
		if(mWhiteBoardPresenterImpl!=null){
			boolean isInsertDocBefore = uzModuleContext.optBoolean("isInsertDocBefore");
			// The new page's id is the next whiteboard id above the board's pages.
			int pid = WBConfig.WHITEBOARD_PID;
			List<PageBean> pages = mWhiteBoardPresenterImpl.getPageInfoList();
			// For example, if WBConfig.WHITEBOARD_PID is below them all and the pages have pids 2,
			// 9 and 4, pid ends at 9 and the new page gets 10. A null or empty list gives
			// WBConfig.WHITEBOARD_PID + 1.
			for (int i = 0; pages != null && i < pages.size(); i++) {
				pid = Math.max(pid, pages.get(i).getPid());
			}
			mWhiteBoardPresenterImpl.addWhiteBoard(pid + 1, isInsertDocBefore);
		}else {
			MouleUtil.error(uzModuleContext,"no init WhiteBoard");
		}
	}
	//向上翻滚白板
	public void jsmethod_scrollUp(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.scrollUp();
	}
	//向下翻滚白板
	public void jsmethod_scrollDown(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		mWhiteBoardPresenterImpl.scrollDown();
	}
	//设置是否能上下滚屏
	public void jsmethod_setScroll(final UZModuleContext uzContext) {
		boolean isScroll = uzContext.optBoolean("isScroll");
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		// Turns scrolling on or off according to isScroll, with no reply.
		mWhiteBoardPresenterImpl.setScrollable(isScroll);
	}
	//销毁白板
	public void jsmethod_destoryWhiteBoard(final UZModuleContext uzContext) {
		IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl = whiteBoardPresenter();
		// Destroys the stored presenter but leaves both mWhiteBoardPresenterImpl and
		// whiteBoardView set. With no board set up, it destroys a throwaway presenter, and success
		// is replied either way.
		mWhiteBoardPresenterImpl.destroy();
		MouleUtil.succes(uzContext);
	}
	//获取用户ID
	public void jsmethod_getID(final UZModuleContext uzModuleContext) {
		UserManager instance = UserManager.getInstance();
		UserBean userBean = instance.getUserInfo();
		// getID replies with an error when no user is known. getUserFolder below has no such check
		// and sends the text null instead.
		if (userBean == null) {
			MouleUtil.error(uzModuleContext, "no login");
			return;
		}
		JSONObject ret = new JSONObject();
		try {
			// Only the user's xid is returned, under the key ID.
			ret.put("ID", userBean.xid);
			uzModuleContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//获取用户文件夹
	public void jsmethod_getUserFolder(final UZModuleContext uzModuleContext) {
		UserManager instance = UserManager.getInstance();
		UserBean userBean = instance.getUserInfo();
		final HashMap<String, Object> par = new HashMap<>();
		// The whole user object is serialized under userFolder, which is the same data getUserInfo
		// returns.
		par.put("userFolder", getGson().toJson(userBean));
		MouleUtil.succes(uzModuleContext,par,false);
	}

	/*我的直播*/
	//我的直播
	public void jsmethod_verifyLivingOrNot(final UZModuleContext uzModuleContext) {

	}
	//  视频直播
	public void jsmethod_launch(final UZModuleContext uzModuleContext) {

	}
	/*课程管理*/
	//创建课程
	public void jsmethod_createCurriculum(final UZModuleContext uzModuleContext) {
		String title = uzModuleContext.optString("title");
		String startTime = uzModuleContext.optString("startTime");
		String endTime = uzModuleContext.optString("endTime");
		// Any modeType other than 5 is forced to 3: an absent value gives 3, 4 gives 3, and 5
		// stays 5.
		int modeType = uzModuleContext.optInt("modeType", 3);
		if (modeType != 5) {
			modeType = 3;
		}
		ICourse.CreateCoursePresenter presenter = new CreateCoursePresenterImpl();
		// This uses the four-argument createCourse with no scenes value, and it replies through
		// MouleUtil rather than through callbackForSuccess and callbackForFailed.
		presenter.createCourse(title,startTime,endTime, modeType, new ICourse.CreateCourseCallback() {
			@Override
			public void onCreateSuccess() {
				MouleUtil.succes(uzModuleContext);
			}

			@Override
			public void onCreateFail(int code, String msg) {
				MouleUtil.error(uzModuleContext,code, msg);
			}
		});
	}
	//白板置顶
	public void jsmethod_whiteboardBringToFront(final UZModuleContext uzModuleContext) {
		// This tests the view, not the presenter, so after closeWhiteboard it replies with an
		// error even though the presenter field is still set.
		if (whiteBoardView != null) {
			whiteBoardView.bringToFront();
			MouleUtil.succes(uzModuleContext);
		} else {
			MouleUtil.error(uzModuleContext,"no init WhiteBoard");
		}
	}
	/*白板*/
	//设置线条颜色
	public void jsmethod_setLineRgbColor(final UZModuleContext uzModuleContext) {
		String color = uzModuleContext.optString("color");
		// Same effect as setPaintColor, through the same presenter lookup.
		whiteBoardPresenter().setPaintColor(UZUtility.parseCssColor(color));
	}
	//关闭白板
	public void jsmethod_closeWhiteboard(final UZModuleContext uzModuleContext) {
		// The view leaves the window and the field is cleared. mWhiteBoardPresenterImpl is left
		// pointing at the presenter bound to the removed view, so board commands still reach it.
		if (whiteBoardView != null) {
			removeViewFromCurWindow(whiteBoardView);
			whiteBoardView = null;
		}
	}
	//显示白板
	public void jsmethod_whiteBoardView(final UZModuleContext uzModuleContext) {
		if (whiteBoardView != null) {
			// Shows the board again, with no reply.
			whiteBoardView.setVisibility(View.VISIBLE);
		}
	}
	//隐藏白板
	public void jsmethod_hideWhiteboard(final UZModuleContext uzModuleContext) {
		if (whiteBoardView != null) {
			// INVISIBLE keeps the view's space in the layout, unlike GONE.
			whiteBoardView.setVisibility(View.INVISIBLE);
		}
	}
	/*系统设置*/
	//清除缓存
	public void jsmethod_clearCache(final UZModuleContext uzModuleContext) {
		// Clears the cache through SettingManager, without replying.
		SettingManager.clearCache();
	}
	//获取缓存大小
	public void jsmethod_getCacheSize(final UZModuleContext uzModuleContext) {
		// The size comes back as text under the key seze.
		String cacheSeze = SettingManager.getCacheSize();
		final HashMap<String, Object> par = new HashMap<>();
		par.put("seze",cacheSeze);
		MouleUtil.succes(uzModuleContext,par,false);
	}
	//获取美颜是否开启
	public void jsmethod_getBeauty(final UZModuleContext uzModuleContext){
		final HashMap<String, Object> par = new HashMap<>();
		// Each getter reads a flag from SettingManager; the matching setters store it with the
		// module's context and send no reply.
		par.put("beauty",SettingManager.isOpenSkinBlurFunction());
		MouleUtil.succes(uzModuleContext,par,false);
	}
	//设置美颜是否开启
	public void jsmethod_setBeauty(final UZModuleContext uzModuleContext){
		SettingManager.setIsOpenSkinBlurFunction(context(),uzModuleContext.optBoolean("isOn"));
	}
	//获取涂鸦是否开启
	public void jsmethod_getGraffiti(final UZModuleContext uzModuleContext){
		final HashMap<String, Object> par = new HashMap<>();
		par.put("graffiti",SettingManager.isOpenDrawFunction());
		MouleUtil.succes(uzModuleContext,par,false);
	}
	//设置涂鸦是否开启
	public void jsmethod_setGraffiti(final UZModuleContext uzModuleContext){
		SettingManager.setIsOpenDrawFunction(context(),uzModuleContext.optBoolean("isOn"));
	}
	//获取自动上传是否开启
	public void jsmethod_getAutoUpload(final UZModuleContext uzModuleContext){
		final HashMap<String, Object> par = new HashMap<>();
		par.put("autoUpload",SettingManager.isOpenUploadAutoFunction());
		MouleUtil.succes(uzModuleContext,par,false);
	}
	//设置自动上传是否开启
	public void jsmethod_setAutoUpload(final UZModuleContext uzModuleContext){
		SettingManager.setIsOpenUploadAutoFunction(context(),uzModuleContext.optBoolean("isOn"));
	}

	/*文档--课件*/
	//获取课件列表
	public void jsmethod_getDocumentListOfCourse(final UZModuleContext uzModuleContext) {
		// A new presenter is built with the module's context on each call; the list arrives later
		// through the callback.
		IDocument.DocumentPresenter documentPresenter = new DocumentPresenterImpl(context());
		documentPresenter.getDocumentList(new IDocument.GetDocumentListCallback() {
			@Override
			public void onGetDocuments(List<DocDataBean> documentBeans) {
				final HashMap<String, Object> par = new HashMap<>();
				par.put("data", getGson().toJson(documentBeans));
				MouleUtil.succes(uzModuleContext, par, true);
			}
		});
	}
	//获取文档
	public void jsmethod_getDocument(final UZModuleContext uzModuleContext){

	}
	//添加文档
	public void jsmethod_addDocument(final UZModuleContext uzModuleContext){

	}
	//插入文档
	public void jsmethod_insertDocument(final UZModuleContext uzModuleContext) {
		String courseWareID = uzModuleContext.optString("courseWareID");
		// Only the id is filled in before loadDocument. The document's pages are added to the board
		// after the pages there, and its first page shown; the reply is a bare success.
		DocDataBean documentBean = new DocDataBean();
		// Only the id field is set; the rest of the bean is left at its defaults.
		documentBean.id = courseWareID;
		IDocument.DocumentPresenter documentPresenter = new DocumentPresenterImpl(context());
		documentPresenter.loadDocument(documentBean, new IDocument.LoadDocumentDetailCallback() {
			@Override
			public void onLoadDocumentDetailSuccess(final DocDetailBean documentDetailBean) {
				// The detail comes on a network thread; the board loads page images on the main one.
				HandlerUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						whiteBoardPresenter().addPageDatas(documentDetailBean, false, true);
						MouleUtil.succes(uzModuleContext);
					}
				});
			}

			@Override
			public void onLoadDocumentDetailFail(int code, String msg) {
				// The failure reply is sent straight from the callback, without moving to the main
				// thread.
				MouleUtil.error(uzModuleContext,code, msg);
			}
		});
	}

	/*文档-课件-文档转换*/
	//扫描本地文件
	public void jsmethod_scanLocalFile(final UZModuleContext uzModuleContext) {
		IScanFiles.ScanFilesPresenter scanFilesPresenter = new ScanFilesPreseneterImpl();
		// Success is replied right after doScanLocalDoc returns; the scan results are read later
		// with getScanDocList.
		scanFilesPresenter.doScanLocalDoc();
		MouleUtil.succes(uzModuleContext);
	}
	//停止扫描文档
	public void jsmethod_stopScanLocalFile(final UZModuleContext uzModuleContext) {
		IScanFiles.ScanFilesPresenter scanFilesPresenter = new ScanFilesPreseneterImpl();
		scanFilesPresenter.stopScanLocalDoc();
		MouleUtil.succes(uzModuleContext);
	}
	//获取本地扫描文档的数据列表
	public void jsmethod_getScanDocList(final UZModuleContext uzModuleContext) {
		IScanFiles.ScanFilesPresenter scanFilesPresenter = new ScanFilesPreseneterImpl();
		// A new presenter is used for each call, and the scanned list is read from it
		// synchronously.
		List<LocalDocInfoBean> localFiles = scanFilesPresenter.getScanDocList();
		// The cached list is replaced only for a non-null result. A null result keeps the previous
		// scan for upload and cancelUpload, while the reply still carries the text null.
		if(localFiles!=null){
			localDocInfoBeans.clear();
			localDocInfoBeans.addAll(localFiles);
		}
		final HashMap<String, Object> par = new HashMap<>();
		par.put("data", getGson().toJson(localFiles));
		MouleUtil.succes(uzModuleContext, par, true);
	}
	//文档上传
	List<LocalDocInfoBean> localDocInfoBeans = new ArrayList();
	public void jsmethod_upload(final UZModuleContext uzModuleContext) {
		// Matching uses LocalDocInfoBean.getIndex, not the list position. The first match is used
		// and the method returns, so later beans with the same index are never reached. With no
		// match, or before any scan, the reply is the not-found error.
		int index = uzModuleContext.optInt("index");
		for(LocalDocInfoBean bean:localDocInfoBeans){
			if(bean.getIndex()==index){
				IUploadDoc.UploadDocPresenter uploadDocPresenter = new UploadDocPresenterImpl();
				uploadDocPresenter.startUploadAndCover(bean);
				MouleUtil.succes(uzModuleContext);
				return;
			}
		}
		MouleUtil.error(uzModuleContext,"not found index file");
	}
	//根据index取消上传
	public void jsmethod_cancelUpload(final UZModuleContext uzModuleContext) {
		int index = uzModuleContext.optInt("index");
		// Same lookup as upload; the matched bean goes to stopUploadOrCover.
		for(LocalDocInfoBean bean:localDocInfoBeans){
			if(bean.getIndex()==index){
				IUploadDoc.UploadDocPresenter uploadDocPresenter = new UploadDocPresenterImpl();
				uploadDocPresenter.stopUploadOrCover(bean);
				MouleUtil.succes(uzModuleContext);
				return;
			}
		}
		MouleUtil.error(uzModuleContext,"not found index file");
	}
	///*****chat****************************/
	//发送聊天信息
	public void jsmethod_sendMessage(final UZModuleContext uzModuleContext) {
		String content = uzModuleContext.optString("content");
		// getChatPresenter supplies the presenter, and the reply comes from whichever send
		// callback fires.
		getChatPresenter().sendMessage(content, new IChat.SendMessageCallback() {
			@Override
			public void onSendMessageSuccess() {
				MouleUtil.succes(uzModuleContext);
			}

			@Override
			public void sendMessageFail(int code, String msg) {
				MouleUtil.error(uzModuleContext,code, msg);
			}
		});
	}
	//设置聊天更新方法
	public void jsmethod_setUpdateChatListener(final UZModuleContext uzModuleContext) {
		getChatPresenter().setUpdateChatListener(new IChat.UpdateChatListener() {
			@Override
			public void onUpdateChatList(List<ChatBean> chatBeans,int newNum) {
				HashMap<String, Object> par = new HashMap<>();
				par.put("newNum",newNum);
				par.put("chatMessages",getGson().toJson(chatBeans));
				MouleUtil.succes(uzModuleContext, par, false);
			}
		});
	}
	///*****socket****************************/
	//socket连接
	public void jsmethod_socketConnect(final UZModuleContext uzModuleContext) {
		SocketManager manager = SocketManager.getInstance();
		 // Starts the socket connection and sends no reply; connection state reaches the script
		 // only through setSocketConnectListener.
		 manager.conntect();
	}
	//socket断开连接
	public void jsmethod_socketDisconnect(final UZModuleContext uzModuleContext) {
		SocketManager manager = SocketManager.getInstance();
		// Disconnects without replying.
		manager.disConnect();
	}
	//socket发送消息
	public void jsmethod_socketEmit(final UZModuleContext uzModuleContext) {
		String cmd = uzModuleContext.optString("cmd");
		// args is passed to emit exactly as read, with no check.
		JSONObject args = uzModuleContext.optJSONObject("args");
		SocketManager manager = SocketManager.getInstance();
		try {
			// Any Throwable from emit, checked or not, becomes an error reply carrying its
			// message.
			manager.emit(cmd,args);
			MouleUtil.succes(uzModuleContext);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			MouleUtil.error(uzModuleContext,throwable.getMessage());
		}
	}
	//Socket状态改变监听
	public void jsmethod_setSocketConnectListener(final UZModuleContext uzModuleContext) {
		SocketManager manager = SocketManager.getInstance();
		// Each call registers a new listener object. The state field encodes the event: 1 connect,
		// 2 reconnecting, 3 connect success, 4 connect failed, 5 reconnect failed.
		manager.addOnConnectionListener(new OnSocketConnectListener() {
			@Override
			public void onConnect() {
				stateCallback(1);
			}

			@Override
			public void onReconnecting() {
				stateCallback(2);
			}

			@Override
			public void onReconnectFailed() {
				stateCallback(5);
			}

			@Override
			public void onConnectFailed() {
				stateCallback(4);
			}

			@Override
			public void onConnectSuccess() {
				stateCallback(3);
			}

			private void stateCallback(int state){
				HashMap<String, Object> par = new HashMap<>();
				par.put("state",state);
				MouleUtil.succes(uzModuleContext, par, true);
			}
		});
	}
	/**
	 * Maps each cmd to the listener last stored for it by setSocketEmitListener, so that the
	 * cancel method can hand the same listener object to off.
	 */
	HashMap<String, Emitter.Listener> emitListeners = new HashMap<>();
	//监听Socket消息
	public void jsmethod_setSocketEmitListener(final UZModuleContext uzModuleContext) {
		String cmd = uzModuleContext.optString("cmd");
		SocketManager manager = SocketManager.getInstance();
		Emitter.Listener listener = new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				HashMap<String, Object> par = new HashMap<>();
				// The socket arguments are wrapped in a JSONArray and sent as its text. For
				// example, arguments "a" and 2 arrive as the string ["a",2].
				par.put("args",new JSONArray(Arrays.asList(args)).toString());
				MouleUtil.succes(uzModuleContext, par, false);
			}
		};
		emitListeners.put(cmd, listener);
		manager.on(cmd, listener);
	}
	//取消Socket消息监听
	public void jsmethod_cancleSocketEmitListener(final UZModuleContext uzModuleContext) {
		String cmd = uzModuleContext.optString("cmd");
		SocketManager manager = SocketManager.getInstance();
		// An empty or absent cmd removes every socket listener. A non-empty cmd removes the
		// listener that setSocketEmitListener set for it.
		if(TextUtils.isEmpty(cmd)){
			// off with no arguments is the SocketManager call for dropping listeners on every
			// event.
			manager.off();
			MouleUtil.succes(uzModuleContext);
		}else {
			// remove returns null when no listener was stored for cmd; then nothing is turned off,
			// and the reply is still success.
			Emitter.Listener listener = emitListeners.remove(cmd);
			if (listener != null) {
				manager.off(cmd, listener);
			}
			MouleUtil.succes(uzModuleContext);
		}
	}
	//判断是否已连接
	public void jsmethod_socketIsConnected(final UZModuleContext uzModuleContext) {
		SocketManager manager = SocketManager.getInstance();
		// A closed connection is reported as an error with a null message rather than as a false
		// flag.
		if(manager.connected()){
			MouleUtil.succes(uzModuleContext);
		}else {
			MouleUtil.error(uzModuleContext,null);
		}
	}
	//停止所有上传
	public void jsmethod_stopAll(final UZModuleContext uzModuleContext) {
		IUploadDoc.UploadDocPresenter uploadDocPresenter = new UploadDocPresenterImpl();
		// Stops every upload through a new presenter and replies success at once.
		uploadDocPresenter.stopAll();
		MouleUtil.succes(uzModuleContext);
	}

	///*******live_init***************************************************///
	//上传进度监听
	public void jsmethod_processProgress(final UZModuleContext uzModuleContext) {
		IUploadDoc.UploadDocPresenter uploadDocPresenter = new UploadDocPresenterImpl();
		// Each call adds a new observer to a fresh presenter, which sends every change to a
		// document's upload as file JSON through this context.
		uploadDocPresenter.addObserver(new IUploadDoc.IUploadObserver() {
			@Override
			public void onUploadInfoChange(LocalDocInfoBean localDocInfoBean) {
				HashMap<String, Object> par = new HashMap<>();
				par.put("file",getGson().toJson(localDocInfoBean));
				MouleUtil.succes(uzModuleContext, par, true);
			}
		});
	}
	//初始化直播流
	public void jsmethod_initLiveManager(final UZModuleContext uzModuleContext) {
		// Any previous presenter is released and its preview view detached first, so only one
		// textureView stays in the window.
		if (livePresenter != null) {
			livePresenter.onDestroy();
		}
		if (textureView != null) {
			removeViewFromCurWindow(textureView);
			textureView = null;
		}
		// This must run before the insert and before LivePresenterImpl is built, since both take
		// textureView.
		initTextureView();
		int x = 0;
		int y = 0;
		int w = 300;
		int h = 300;
		// The defaults are 0,0 and 300 by 300, and each rect key falls back to its own default.
		// For example, rect {w:640} gives a 640 by 300 view at 0,0.
		JSONObject rect = uzModuleContext.optJSONObject("rect");
		if (rect != null) {
			x = rect.optInt("x", x);
			y = rect.optInt("y", y);
			w = rect.optInt("w", w);
			h = rect.optInt("h", h);
		}
		String fixedOn = uzModuleContext.optString("fixedOn");
		boolean fixed = uzModuleContext.optBoolean("fixed");
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		// A non-empty fixedOn uses the four-argument insert; otherwise the two-argument form is
		// used, which takes no fixed value.
		if(!TextUtils.isEmpty(fixedOn)){
			insertViewToCurWindow(textureView, layoutParams, fixedOn, fixed);
		}else {
			insertViewToCurWindow(textureView, layoutParams);
		}
		livePresenter = new LivePresenterImpl(context(), textureView);
		// The boolean from prepare picks the reply. False gives an error with a null message, and
		// the new presenter and view stay in place.
		boolean perpare = livePresenter.prepare();
		if (perpare) {
			MouleUtil.succes(uzModuleContext);
		} else {
			MouleUtil.error(uzModuleContext,null);
		}
	}
	//销毁
	public void jsmethod_shutdownManager(final UZModuleContext uzModuleContext) {
		// Releases the presenter without replying; the preview view stays in the window.
		if(livePresenter!=null) {
			livePresenter.onDestroy();
			livePresenter = null;
		}
	}
	//配置直播流信息
	public void jsmethod_setLiveManagerInfo(final UZModuleContext uzModuleContext) {

	}
	//关闭预览视图
	public void jsmethod_closeLiveView(final UZModuleContext uzModuleContext) {
		// Unlike shutdownManager, this also takes the preview view out of the window, so
		// initLiveManager must run again before any live call works.
		if(livePresenter!=null) {
			livePresenter.onDestroy();
			livePresenter = null;
		}
		if(textureView!=null){
			removeViewFromCurWindow(textureView);
			textureView = null;
		}
	}
	//隐藏预览视图
	public void jsmethod_hideLiveView(final UZModuleContext uzModuleContext) {
		if(textureView!=null){
			// Hides the preview; nothing is replied and the presenter keeps running.
			textureView.setVisibility(View.INVISIBLE);
		}
	}
	//恢复显示预览图
	public void jsmethod_showLiveView(final UZModuleContext uzModuleContext) {
		if(textureView!=null){
			textureView.setVisibility(View.VISIBLE);
		}
	}
	//状态变化监听(unity)
	public void jsmethod_streamStatusChangedListener(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null){
			// The context is kept in bStreamListener, and this module itself is registered as the
			// streamer listener. A later call replaces the stored context.
			bStreamListener = uzModuleContext;
			livePresenter.setStreamerListener(this);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//直播开启监听(unity)
	public void jsmethod_liveStatusChangedListener(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null){
			// Same pattern for live state: the context goes to bLiveStateListener and this module
			// becomes the live listener.
			bLiveStateListener = uzModuleContext;
			livePresenter.setLiveListener(this);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//切换前后置
	public void jsmethod_swapCamera(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// No success reply is sent; only a missing presenter produces a reply.
			livePresenter.swapCamera();
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//获取发送帧速率
	public void jsmethod_getSendFrameRate(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// Read synchronously from the presenter and returned under rate.
			int rate = livePresenter.getSendFrameRate();
			HashMap<String, Object> par = new HashMap<>();
			par.put("rate",rate);
			MouleUtil.succes(uzModuleContext, par, false);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//是否静音
	public void jsmethod_isMute(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			boolean mute = livePresenter.isMute();
			HashMap<String, Object> par = new HashMap<>();
			par.put("mute",mute);
			MouleUtil.succes(uzModuleContext, par, false);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//设置静音
	public void jsmethod_setIsMute(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// mute defaults to true, so a call without the argument mutes.
			boolean mute = uzModuleContext.optBoolean("mute",true);
			livePresenter.setIsMute(mute);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//相机是否关闭
	public void jsmethod_isCloseCamera(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			boolean closed = livePresenter.isCloseCamera();
			HashMap<String, Object> par = new HashMap<>();
			par.put("closed",closed);
			MouleUtil.succes(uzModuleContext, par, false);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//设置旋转方向
	public void jsmethod_setOrientation(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// orientation goes to the presenter unchanged, and no reply follows.
			int orientation = uzModuleContext.optInt("orientation");
			livePresenter.setOrientation(orientation);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//获取当前旋转方向
	public void jsmethod_getOrientation(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			int orientation = livePresenter.getOrientation();
			HashMap<String, Object> par = new HashMap<>();
			par.put("orientation",orientation);
			MouleUtil.succes(uzModuleContext, par, false);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//获取缩放占比
	public void jsmethod_getZoomPercent(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// The zoom value is returned as a float under percent.
			float percent = livePresenter.getZoomPercent();
			HashMap<String, Object> par = new HashMap<>();
			par.put("percent",percent);
			MouleUtil.succes(uzModuleContext, par, false);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//设置缩放占比
	public void jsmethod_setZoomByPercent(final UZModuleContext uzModuleContext) {
		// percent is read as a double and narrowed to float for the presenter.
		double percent = uzModuleContext.optDouble("percent");
		if(livePresenter!=null) {
			livePresenter.setZoomByPercent((float) percent);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}

	//**live****************************************/
	//查看是否允许直播
	public void jsmethod_checkAllowedToLive(final UZModuleContext uzModuleContext) {
		String courseId = uzModuleContext.optString("courseId");
		// There is no direct lookup. All courses are loaded, and the one whose courseId equals the
		// argument is checked. For example, with courses A and B and courseId B, only B goes to
		// checkAllowedToLive.
		ICourse.CoursePresenter presenter = new CoursePresenterImpl();
		presenter.loadCourses(new ICourse.LoadCoursesCallback() {
			@Override
			public void onLoadCoursesSuccess(List<CourseBean> data) {
				for(CourseBean course:data){
					// TextUtils.equals also counts two null ids as equal.
					if(TextUtils.equals(courseId,course.courseId)){
						// The same presenter that loaded the list runs the check, and its
						// callback, not the loop, sends the reply.
						presenter.checkAllowedToLive(course, new ICourse.CheckAllowToLiveCallback() {
							@Override
							public void onAllowedToLive(CourseBean courseInfo) {
								HashMap<String, Object> par = new HashMap<>();
								par.put("course",getGson().toJson(courseInfo));
								MouleUtil.succes(uzModuleContext, par, true);
							}

							@Override
							public void onNotAllowedToLive(int code, String msg) {
								MouleUtil.error(uzModuleContext,code,msg);
							}
						});
						// The return skips the not-found error below once a match has been handed
						// to the check.
						return;
					}
				}
				// Reached only when no course matched; the id and the word course run together in
				// the message, for example no 42course.
				MouleUtil.error(uzModuleContext,"no "+courseId+"course");
			}

			@Override
			public void onNoCourseData() {
				// An account with no courses at all gets this separate message.
				MouleUtil.error(uzModuleContext,"no course");
			}
		});
	}

	//开启直播
	public void jsmethod_startLive(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// Success is replied as soon as startLive returns; later live state comes through
			// liveStatusChangedListener.
			livePresenter.startLive();
			MouleUtil.succes(uzModuleContext);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}

	//相机开启
	public void jsmethod_cameraStart(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// Opens the camera and replies success as soon as the call returns.
			livePresenter.openCamera();
			MouleUtil.succes(uzModuleContext);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//相机关闭
	public void jsmethod_cameraStop(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			livePresenter.closeCamera();
			MouleUtil.succes(uzModuleContext);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}
	//暂停直播
	public void jsmethod_pauseLive(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			// resetCamera defaults to false and is handed to onPause.
			boolean resetCamera = uzModuleContext.optBoolean("resetCamera",false);
			livePresenter.onPause(resetCamera);
			MouleUtil.succes(uzModuleContext);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}

	//继续直播
	public void jsmethod_resumeLive(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			livePresenter.onResume();
			MouleUtil.succes(uzModuleContext);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}

	//关闭直播
	public void jsmethod_stopLive(final UZModuleContext uzModuleContext) {
		if(livePresenter!=null) {
			livePresenter.stopLive();
			MouleUtil.succes(uzModuleContext);
		}else{
			MouleUtil.error(uzModuleContext,"no initLiveManager");
		}
	}

	//问答更新监听
	public void jsmethod_liveOnEvent(final UZModuleContext uzModuleContext) {
		IQA.QAPresenter qaPresenter = getBQAPresenter();
		// getBQAPresenter supplies the question presenter. Each update sends the full QA list as
		// data, and newNum is not forwarded.
		qaPresenter.setUpdateQAListener( new IQA.UpdateQAListener() {
			@Override
			public void updateQAList(List<QABean> QABeans,int newNum) {
				final HashMap<String, Object> par = new HashMap<>();
				par.put("data",getGson().toJson(QABeans));
				MouleUtil.succes(uzModuleContext, par, true);
			}
		});
	}
	//问题箱回答
	public void jsmethod_bQASendMessage(final UZModuleContext uzModuleContext) {
		String replyId = uzModuleContext.optString("replyId");
		String content = uzModuleContext.optString("content");
		IQA.QAPresenter qaPresenter = getBQAPresenter();
		// content and replyId are passed in that order, the reverse of the order they are read in.
		qaPresenter.sendMessage(content,replyId, new IQA.SendMessageCallback() {
			@Override
			public void onSendMessageSuccess() {
				MouleUtil.succes(uzModuleContext);
			}

			@Override
			public void onSendMessageFail(int code, String msg) {
				MouleUtil.error(uzModuleContext,code,msg);
			}
		});
	}
	//销毁问答
	public void jsmethod_liveOffEvent(final UZModuleContext uzModuleContext) {
		IQA.QAPresenter qaPresenter = getBQAPresenter();
		// Destroys the question presenter, then replies success.
		qaPresenter.destroy();
		MouleUtil.succes(uzModuleContext);
	}
	//观众成员更新监听
	public void jsmethod_setUpdateMemberListener(final UZModuleContext uzModuleContext) {
		IMember.MemberPresenter menmberPresenter = new MemberPresenterImpl();
		// A new member presenter is made for each call; this context answers every update it
		// reports.
		menmberPresenter.setUpdateMemberListener(new IMember.UpdateMemberListener() {
			@Override
			public void onUpdateMemberNum(int totalNum) {
				HashMap<String, Object> par = new HashMap<>();
				// eventType tells the two updates apart: 1 carries memberNum, and 2 carries the
				// members list as JSON text.
				par.put("eventType",1);
				par.put("memberNum",totalNum);
				MouleUtil.succes(uzModuleContext, par, false);
			}
			@Override
			public void onUpdateMemberList(List<MemberInfoBean> memberInfoBean){
				HashMap<String, Object> par = new HashMap<>();
				par.put("eventType",2);
				par.put("members",getGson().toJson(memberInfoBean));
				MouleUtil.succes(uzModuleContext, par, false);
			}
		});
	}
	//获取观众列表
	public void jsmethod_getMemberList(final UZModuleContext uzModuleContext) {
		IMember.MemberPresenter menmberPresenter = new MemberPresenterImpl();
		menmberPresenter.getMemberList(new IMember.GetMemberListCallback() {
			@Override
			public void success(List<MemberInfoBean> members) {
				HashMap<String, Object> par = new HashMap<>();
				par.put("members",getGson().toJson(members));
				MouleUtil.succes(uzModuleContext, par, true);
			}

			@Override
			public void fail(String msg) {
				// fail gives only a message, so this error reply has no code.
				MouleUtil.error(uzModuleContext,msg);
			}
		});
	}

	///****rtc***********************************************/
	//初始化rtc引擎
	public void jsmethod_initRtcEngineKit(final UZModuleContext uzModuleContext) {
		// Each call builds a new presenter with the module's context and this module as its second
		// argument, then replies success at once.
		rtcPresenter = new LiveRtcPresenterImpl(context(),this);
		MouleUtil.succes(uzModuleContext);
	}
	//销毁rtc引擎
	public void jsmethod_destroyRtcEngineKit(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// Destroys and clears the presenter without replying.
			rtcPresenter.onDestroy();
			rtcPresenter = null;
		}
	}
	//刷新重置rtc引擎
	public void jsmethod_reloadRtcEngineKit(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// Refresh sends no success reply; only a missing presenter is answered.
			rtcPresenter.refresh();
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//获取直播信息
	public void jsmethod_getRtcEngineKitInfo(final UZModuleContext uzModuleContext) {
		// reloadRtcEngineKit drops the live info until the class is loaded again.
		if(rtcPresenter!=null && rtcPresenter.getLiveInfo()!=null){
			LiveInfo liveInfo = rtcPresenter.getLiveInfo();
			HashMap<String, Object> par = new HashMap<>();
			// Only the isRtcOpen flag is taken from LiveInfo for the reply.
			par.put("isRtcOpen",liveInfo.isRtcOpen());
			MouleUtil.succes(uzModuleContext, par, false);
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//开始直播
	public void jsmethod_startRtcLive(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// Starts the RTC live and replies success as soon as the call returns.
			rtcPresenter.startLive();
			MouleUtil.succes(uzModuleContext);
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//直播结束
	public void jsmethod_stopRtcLive(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			rtcPresenter.stopLive();
			MouleUtil.succes(uzModuleContext);
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//连麦
	public void jsmethod_openRtcLive(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// RTC failures are reported with code -1 and the presenter's message; the same pattern
			// repeats in every Callback-based method below.
			rtcPresenter.openRtc(new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}

	}
	//关闭连麦
	public void jsmethod_closeRtcLive(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			rtcPresenter.closeRtc(new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//切换相机
	public void jsmethod_switchRtcCamera(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// Swaps the camera without any success reply.
			rtcPresenter.swapCamera();
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}

	}
	//开启视频
	public void jsmethod_openRtcVideo(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// xid arrives as text and goes through Integer.parseInt, so it must be a decimal
			// integer such as 1024. The video, audio, draw-power, up and kick methods below all
			// convert it the same way.
			String xid = uzModuleContext.optString("xid");
			rtcPresenter.openVideo(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//关闭视频
	public void jsmethod_closeRtcVideo(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			rtcPresenter.closeVideo(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//开启声音
	public void jsmethod_openRtcAudio(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			rtcPresenter.openAudio(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//关闭声音
	public void jsmethod_closeRtcAudio(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			rtcPresenter.closeAudio(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//给与画笔权限
	public void jsmethod_giveDrawPower(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			// Grants drawing on the board to the user with this xid; the reply comes from the
			// callback.
			rtcPresenter.giveDrawPower(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//取消画笔权限
	public void jsmethod_cancelDrawPower(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			rtcPresenter.cancelDrawPower(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//上麦
	public void jsmethod_upRtc(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			// Brings the user with this xid onto the mic; the reply comes from the callback.
			rtcPresenter.up(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//下麦
	public void jsmethod_kickRtc(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			String xid = uzModuleContext.optString("xid");
			// Takes the user with this xid off the mic; the reply comes from the callback.
			rtcPresenter.kick(Integer.parseInt(xid),new Callback<String>() {
				@Override
				public void success(String data) {
					MouleUtil.succes(uzModuleContext);
				}

				@Override
				public void failed(String msg) {
					MouleUtil.error(uzModuleContext,-1,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}

	//获取连麦申请者列表
	public void jsmethod_getRtcApplyList(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// The applicant list is returned as JSON text under applyList.
			List<RtcApplyEntity> rtcList = rtcPresenter.getRtcApplyList();
			HashMap<String, Object> par = new HashMap<>();
			par.put("applyList",getGson().toJson(rtcList));
			MouleUtil.succes(uzModuleContext, par, false);
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//获取连麦列表
	public void jsmethod_getRtcUserEntityList(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// The list of connected RTC users is returned as JSON text under userEntityList.
			List<RtcUserEntity> rtcList = rtcPresenter.getRtcUserEntityList();
			HashMap<String, Object> par = new HashMap<>();
			par.put("userEntityList",getGson().toJson(rtcList));
			MouleUtil.succes(uzModuleContext, par, false);
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//设置白板控制器
	public void jsmethod_setWhiteBoardPresenter(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// Both presenters must exist. The RTC presenter receives the same whiteboard presenter
			// object that the board commands in this class use.
			if(mWhiteBoardPresenterImpl!=null){
				rtcPresenter.setWhiteBoardPresenter(mWhiteBoardPresenterImpl);
				MouleUtil.succes(uzModuleContext);
			}else {
				MouleUtil.error(uzModuleContext,"no WhiteBoardPresenter");
			}
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//设置直播时长监听
	public void jsmethod_setLiveDurationListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// Each onTime call sends its seconds value under duration through this context.
			rtcPresenter.setLiveDurationListener(new OnLiveDurationListener() {
				@Override
				public void onTime(int second) {
					HashMap<String, Object> par = new HashMap<>();
					par.put("duration",second);
					MouleUtil.succes(uzModuleContext, par, true);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}

	}
	//直播监听
	public void jsmethod_setLiveListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// The states are 1 start succeeded, 2 start failed, 3 stop succeeded, 4 stop failed,
			// and 5 onKickZhubo.
			rtcPresenter.setLiveListener(new ILive.LiveListener() {
				@Override
				public void onStartLiveSuccess() {
					result(1,null);
				}

				@Override
				public void onStartLiveFail(String msg) {
					result(2,msg);
				}

				@Override
				public void onStopLiveSuccess() {
					result(3,null);
				}

				@Override
				public void onStopLiveFail(String msg) {
					result(4,msg);
				}

				@Override
				public void onKickZhubo() {
					result(5,null);
				}

				private void result(int state, String errMsg){
					HashMap<String, Object> par = new HashMap<>();
					par.put("state",state);
					// An empty or null message leaves errMsg out, so the script must test for the
					// key.
					if(!TextUtils.isEmpty(errMsg)){
						par.put("errMsg",errMsg);
					}
					MouleUtil.succes(uzModuleContext, par, true);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}

	//连麦媒体监听
	public void jsmethod_setRtcMediaStatusListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// The states are 1 video open, 2 video closed, 3 audio open and 4 audio closed, each
			// sent with the affected user as JSON.
			rtcPresenter.setRtcMediaStatusListener(new OnRtcMediaStatusListener() {
				@Override
				public void onVideoClose(RtcUserEntity userEntity) {
					callBack(2,userEntity);
				}

				@Override
				public void onVideoOpen(RtcUserEntity userEntity) {
					callBack(1,userEntity);
				}

				@Override
				public void onAudioOpen(RtcUserEntity userEntity) {
					callBack(3,userEntity);
				}

				@Override
				public void onAudioClose(RtcUserEntity userEntity) {
					callBack(4,userEntity);
				}

				private void callBack(int state, RtcUserEntity entity){
					HashMap<String, Object> par = new HashMap<>();
					par.put("state",state);
					par.put("userEntity",getGson().toJson(entity));
					MouleUtil.succes(uzModuleContext, par, true);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//rtc连麦错误监听
	public void jsmethod_setRtcErrorListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			rtcPresenter.setRtcErrorListener(new OnRtcErrorListener() {
				// errCode and errMsg are sent in a success reply, not through the error channel.
				@Override
				public void onError(int errCode, String msg) {
					HashMap<String, Object> par = new HashMap<>();
					par.put("errCode",errCode);
					par.put("errMsg",msg);
					MouleUtil.succes(uzModuleContext, par, false);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//白板权限变化监听
	public void jsmethod_setWhiteboardPowerListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// The states are 1 when drawing is enabled and 2 when it is disabled, each sent with
			// the user as JSON.
			rtcPresenter.setWhiteboardPowerListener(new OnWhiteboardPowerListenter() {
				@Override
				public void onDrawEnable(RtcUserEntity rtcUser) {
					callBack(1,rtcUser);
				}

				@Override
				public void onDrawDisable(RtcUserEntity rtcUser) {
					callBack(2,rtcUser);
				}

				private void callBack(int state, RtcUserEntity userEntity){
					HashMap<String, Object> par = new HashMap<>();
					par.put("state",state);
					par.put("userEntity",getGson().toJson(userEntity));
					MouleUtil.succes(uzModuleContext, par, true);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}
	//进房间后若有历史白板绘制则监听
	public void jsmethod_setWhiteboardRecoverListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// A recovery reports bStart under recoverSuccess; a failure uses the error reply with
			// code and msg.
			rtcPresenter.setWhiteboardRecoverListener(new OnWhiteboardRecoverListener() {
				@Override
				public void onRecoverSuccess(boolean bStart) {
					HashMap<String, Object> par = new HashMap<>();
					par.put("recoverSuccess",bStart);
					MouleUtil.succes(uzModuleContext, par, true);
				}

				@Override
				public void onFail(int code, String msg) {
					MouleUtil.error(uzModuleContext,code,msg);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}



	//实时音视频状态
	public void jsmethod_setRtcStatusListener(final UZModuleContext uzModuleContext) {
		if(rtcPresenter!=null){
			// The states are 1 when the connection is interrupted and 2 when it reconnects.
			rtcPresenter.setRtcStatusListener(new OnRtcStatusListener() {
				@Override
				public void onConnectionInterrupted() {
					callBack(1);
				}

				@Override
				public void onReConnectSuccess() {
					callBack(2);
				}

				private void callBack(int state){
					HashMap<String, Object> par = new HashMap<>();
					par.put("state",state);
					MouleUtil.succes(uzModuleContext, par, true);
				}
			});
		}else {
			MouleUtil.error(uzModuleContext,"no initRtcEngineKit");
		}
	}

	//连麦成员变化监听
	public void jsmethod_setRtcMemberListener(final UZModuleContext uzModuleContext) {
		// This only stores the context in the base field. Nothing here registers with rtcPresenter
		// or checks that it exists, so this call never replies itself.
		rtcMemberListener = uzModuleContext;
	}

}
