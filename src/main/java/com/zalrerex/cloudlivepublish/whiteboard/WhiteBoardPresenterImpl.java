/*
 * Drives a CloudWhiteBoardView for the host side of a live session. Pen settings and undo/redo
 * listeners are also held here, so setWhiteboardView can push them onto a new view. Other calls
 * forward to the view, and do nothing or return -1, null or false when no view is set. Drawing
 * data from the network enters through addDrawData. Local edits leave through CmdSender from the
 * operate listener, which on each page turn can also fetch stored commands for a recovered page
 * and record recovery data in FabicRecoverManager.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.LocalUrlTransformationImpl;
import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.interfaces.IWhiteBoard;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.rtc.sockets.WhiteboardCmdPresenterImpl;
import com.zalrerex.common.utils.DensityUtils;
import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CDrawableGroup;
import com.zalrerex.whiteboard.listener.OnPageChangeListener;
import com.zalrerex.whiteboard.listener.OnPageLayoutListener;
import com.zalrerex.whiteboard.listener.OnRedoableEditListener;
import com.zalrerex.whiteboard.listener.OnUndoableEditListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import java.util.List;
import java.util.Map;

/**
 * 白板类的主持人代理类
 */
public class WhiteBoardPresenterImpl implements IWhiteBoard.WhiteBoardPresenter, DrawCommandListener {
	/**
	 * These defaults are pushed onto every view passed to setWhiteboardView. textSize is in sp and
	 * is converted to px only when it is handed to the view.
	 */
	private int drawType = 0;
	private int textSize = 15;
	private int paintColor = Color.RED;
	private int strokeSize = 5;
	// 获取绘制数据的请求
	CommandRequest commandRequest;

	/**
	 * Created by the first setWhiteboardView call that has a view, and dropped in destroy. A later
	 * view reuses the same instance.
	 */
	WhiteboardCmdPresenterImpl cmdPresenter;
	/**
	 * Kept so that a view set later still gets the listeners registered before it.
	 */
	private OnRedoableEditListener redoableListener = null;
	private OnUndoableEditListener undoableListener = null;
	private CloudWhiteBoardView whiteboardView;
	/**
	 * True only while reset() runs, so page-turn callbacks the view raises during that call are
	 * not sent through CmdSender.
	 */
	boolean resetting;

	/**
	 * 处理绘制数据
	 *
	 * @param pid   页码
	 * @param type  指令类型
	 * @param json  绘制数据，内容为绘制数据json串。
	 */
	@Override
	public void addDrawData(int pid, int type, String json) {
		// Types that FileCache.createDrawable cannot build come back null and are dropped.
		if (whiteboardView != null) {
			CDrawable cDrawable = FileCache.createDrawable(type, json);
			if (cDrawable != null) {
				cDrawable.transfer();
				cDrawable.setIsClear(true);
				whiteboardView.addDrawData(pid, cDrawable);
			}
		}
	}

	@Override
	public void addPageDatas(int docId, List<PageBean> docList) {
		if (whiteboardView != null) {
			whiteboardView.addPageDatas(docId, docList);
		}
	}

	/**
	 * 添加文档
	 */
	@Override
	public void addPageDatas(DocDetailBean docDetailBean, boolean isResetDrawableGroup, boolean isCDN) {
		// FileCache turns the document detail into a PageBean list first.
		if (whiteboardView != null) {
			whiteboardView.addPageDatas(FileCache.getPageList(docDetailBean), isResetDrawableGroup, isCDN);
		}
	}

	@Override
	public void addPageDatas(List<PageBean> beanList, boolean isCDN) {
		if (whiteboardView != null) {
			whiteboardView.addPageDatas(beanList, isCDN, true);
		}
	}

	/**
	 * 添加白板
	 *
	 * @param pid 白板页码
	 */
	@Override
	public void addWhiteBoard(int pid) {
		addWhiteBoard(pid, false);
	}

	/**
	 * 添加白板
	 *
	 * @param pid             白板页码
	 * @param isScrollToWhite 添加空白板后是否自动滚动到该空白板，true为自动滚动，false不自动滚动
	 */
	@Override
	public void addWhiteBoard(int pid, boolean isScrollToWhite) {
		if (whiteboardView != null) {
			whiteboardView.addWhiteBoard(pid, isScrollToWhite);
		}
	}

	/**
	 * 清空普通白板
	 */
	@Override
	public void cleanPage() {
		if (whiteboardView != null) {
			// A page with images keeps them and loses only its drawings; a plain page is cleared
			// entirely.
			if (whiteboardView.hasPageImages()) {
				whiteboardView.clearPageDraw();
			} else {
				whiteboardView.clearPage();
			}
		}
	}

	@Override
	public void destroy() {
		// Tears down in order: the view, the command presenter, the shared CmdSender, and finally
		// the static WBConfig.DRAW_ID, which goes back to 1 for the next session.
		if (whiteboardView != null) {
			whiteboardView.release();
			whiteboardView = null;
		}
		if (cmdPresenter != null) {
			cmdPresenter.destroy();
			cmdPresenter = null;
		}
		CmdSender.getInstance().release();

		WBConfig.DRAW_ID = 1;
		redoableListener = null;
		undoableListener = null;
	}

	/**
	 * 获取当前页码
	 */
	@Override
	public int getCurrentPage() {
		// -1 means no view is set; getTotalPage uses the same value.
		return whiteboardView == null ? -1 : whiteboardView.getCurrentPage();
	}

	/**
	 * 获取绘图类型
	 */
	@Override
	public int getDrawType() {
		return drawType;
	}

	/**
	 * 获取PPT信息
	 */
	@Override
	public List<PageBean> getPageInfoList() {
		return whiteboardView == null ? null : whiteboardView.getPageInfoList();
	}

	/**
	 * 获取画笔颜色值
	 */
	@Override
	public int getPaintColor() {
		return paintColor;
	}

	/**
	 * 获取画笔大小
	 */
	@Override
	public int getStrokeSize() {
		return strokeSize;
	}

	/**
	 * 获取文字大小
	 */
	@Override
	public int getTextSize() {
		return textSize;
	}

	/**
	 * 获取总页数
	 */
	@Override
	public int getTotalPage() {
		return whiteboardView == null ? -1 : whiteboardView.getTotalPage();
	}

	/**
	 * 跳转至指定页
	 *
	 * @param pageIndex 页码
	 */
	@Override
	public boolean gotoPage(int pageIndex) {
		return whiteboardView != null && whiteboardView.gotoPage(pageIndex);
	}

	/**
	 * 跳转至指定页
	 *
	 * @param pageUrl socket推送的跳页通知消息
	 */
	public boolean gotoPage(String pageUrl) {
		if (!TextUtils.isEmpty(pageUrl)) {
			// Example: "base|3|0|2,0,0,0,0,-400|0|2" turns to page 3, step 2, scrollY 200. A
			// string with fewer than five fields still calls the view, with page 0, step 0 and
			// scrollY 0.
			PageUrlParser parser = new PageUrlParser(pageUrl);
			return whiteboardView != null && whiteboardView.gotoPage(parser.getPageId(), parser.getStep(), parser.getScrollY());
		} else {
			return false;
		}
	}

	/**
	 * 下一页
	 * <p/>
	 * return 是否成功
	 */
	@Override
	public boolean nextPage() {
		return whiteboardView != null && whiteboardView.nextPage();
	}

	/**
	 * 上一页
	 *
	 * @return 是否成功
	 */
	@Override
	public boolean prePage() {
		return whiteboardView != null && whiteboardView.prePage();
	}

	/**
	 * 根据缓存的恢复数据恢复白板页面
	 *
	 * @param docDetailBean
	 * @param step
	 */
	public void recoverPageData(DocDetailBean docDetailBean, String step) {
		if (whiteboardView == null) {
			return;
		}
		Map<Integer, Float> scrollYMap = FabicRecoverManager.getScrollYMap();
		// getPageBeanList updates FabicRecoverManager.lastWhiteboardPid when it adds whiteboard
		// pages, so it must run before that value is read on the next line.
		List<PageBean> docPages = FabicRecoverManager.getPageBeanList(docDetailBean);
		whiteboardView.recoverPageData(docPages, scrollYMap, FabicRecoverManager.lastWhiteboardPid);
		// step is a page-turn string in the PageUrlParser format, and it is applied only after the
		// recovered pages are in the view.
		gotoPage(step);

	}

	/**
	 * 重做
	 */
	@Override
	public void redoDrawable() {
		if (whiteboardView != null) {
			whiteboardView.redoDrawable();
		}
	}

	/**
	 * 重置
	 */
	@Override
	public void reset() {
		resetting = true;
		if (whiteboardView != null) {
			whiteboardView.reset();
		}
		resetting = false;
	}

	/**
	 * 向下滚动
	 */
	@Override
	public void scrollDown() {
		if (whiteboardView != null) {
			whiteboardView.scrollDown();
		}
	}

	/**
	 * 向上滚动
	 */
	@Override
	public void scrollUp() {
		if (whiteboardView != null) {
			whiteboardView.scrollUp();
		}
	}

	/**
	 * 设置画笔类型
	 *
	 * @param type
	 */
	@Override
	public void setDrawType(int type) {
		drawType = type;
		if (whiteboardView != null) {
			whiteboardView.setDrawType(type);
		}
	}

	/**
	 * 是否可以绘画
	 *
	 * @param isDraw
	 */
	@Override
	public void setIsDraw(boolean isDraw) {
		if (whiteboardView != null) {
			whiteboardView.setIsDraw(isDraw);
		}
	}

	/**
	 * 设置白板翻页监听器
	 *
	 * @param listener
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		if (whiteboardView != null) {
			whiteboardView.setOnPageChangeListener(listener);
		}
	}

	/**
	 * 白板布局改变监听器
	 *
	 * @param listener
	 */
	@Override
	public void setOnPageLayoutListener(OnPageLayoutListener listener) {
		if (whiteboardView != null) {
			whiteboardView.setOnPageLayoutListener(listener);
		}
	}

	/**
	 * 重做监听器
	 *
	 * @param listener
	 */
	@Override
	public void setOnRedoableEditListener(OnRedoableEditListener listener) {
		redoableListener = listener;
		if (whiteboardView != null) {
			whiteboardView.setOnRedoableEditListener(listener);
		}
	}

	/**
	 * 撤销监听器
	 *
	 * @param listener
	 */
	@Override
	public void setOnUndoableEditListener(OnUndoableEditListener listener) {
		undoableListener = listener;
		if (whiteboardView != null) {
			whiteboardView.setOnUndoableEditListener(listener);
		}
	}

	/*设置指令模式*/
	public void setOnWhiteboardOperateListener() {
		if (whiteboardView != null) {
			// The view calls these back for local edits, and each one becomes an outgoing command
			// through CmdSender.
			whiteboardView.setOnOperateListener(new OnWhiteboardOperateListener() {

				@Override
				public void addDrawData(int pid, CDrawable cdrawable) {
					if (cdrawable != null) {
						// A group is sent as its member drawables, one command each, all under the
						// same page id.
						if (cdrawable instanceof CDrawableGroup) {
							List<CDrawable> listData = ((CDrawableGroup) cdrawable).getDrawablesList();
							for (CDrawable model : listData) {
								CmdSender.getInstance().addDrawData(pid, model);
							}
						} else {
							CmdSender.getInstance().addDrawData(pid, cdrawable);
						}
					}
				}

				@Override
				public void addWhiteBoard(int pageType, int currentPageIndex) {
				}

				@Override
				public void clearPPT(int currentPageIndex, int pptPageIndex) {
					CmdSender.getInstance().clearPPT(currentPageIndex, pptPageIndex);
				}

				@Override
				public void clearPage(int currentPageIndex) {
					CmdSender.getInstance().clearPage(currentPageIndex);
				}

				@Override
				public void gotoPage(PageBean pageBean, int stepId, boolean force, float scrollY, float scale) {
					boolean isRequested = false;
					// Stored commands are fetched only while recovery data is being recorded, and
					// only for a page id present in the cached recovery data. Replies go through
					// DrawMessageDispatcher with isUpdateDataRecover set to true, so commands
					// carrying this user's xid are skipped.
					if (FabicRecoverManager.saveRecoverData) {
						if (pageBean != null) {
							int curPid = pageBean.getPid();
							boolean isContain = FabicRecoverManager.isContain(curPid);
							if (isContain) {
								isRequested = true;
								// Reused across page turns; only the first recovery fetch creates
								// it.
								if (commandRequest == null) {
									commandRequest = new CommandRequest();
								}
								ApiService.getCommand(curPid, new CommandResponseObserver(commandRequest,
										new CommandRequest.CommandCallback() {
											// Fetch errors get no handling here;
											// CommandResponseObserver still records them in
											// ErrorMessages.
											@Override
											public void getCommandError(int status, String reason) {
											}

											@Override
											public void getCommandSuccess(String msg) {
												if (TextUtils.isEmpty(msg)) return;
												DrawMessageDispatcher dispatcher =
														new DrawMessageDispatcher(WhiteBoardPresenterImpl.this);
												dispatcher.handleMessage(msg, true);
											}
										}));
							}
						}
					}

					// A fetch for a recovered page makes the page-turn command go out as if force
					// were true.
					if (!resetting) {
						resetting = false;
						//scrollY按指令绘制比例换算
						CmdSender.getInstance().gotoPage(pageBean, stepId, force || isRequested, scrollY / WBConfig.cmdDrawRatio, scale);
					}
					// Each page turn stores the pid and the unscaled scrollY again, then either
					// the whiteboard colour or the document URL.
					if (FabicRecoverManager.saveRecoverData) {
						if (pageBean != null) {
							//翻页时保存页码与scrollY
							int pid = pageBean.getPid();
							FabicRecoverManager.savePid(pid);
							FabicRecoverManager.saveScrollY(pid, scrollY);
							//页码大于WHITEBOARD_PID说明是白板
							if (pid > WBConfig.WHITEBOARD_PID) {
								//保存白板颜色
								FabicRecoverManager.saveWhiteboardPid(pid, pageBean.getColor());
							} else {
								List<String> urls = pageBean.getDocUrlList();
								if (urls != null) {
									// Example: the step URL a/doc/3_2.jpg is stored as a/doc.
									// PageUrlParser later extends that base with pid_step.jpg, and
									// RecoverDataLoader prefers it over the URL in the command.
									String docUrl = pageBean.getDocUrlList().get(stepId);
									if (!TextUtils.isEmpty(docUrl)) {
										//截取到步数之前的
										int index = docUrl.lastIndexOf("/");
										//文档的链接不带具体的步数
										docUrl = docUrl.substring(0, index);
										//保存文档链接
										FabicRecoverManager.saveDocUrl(docUrl);
									}
								}
							}
						}
					}

				}
			});
		}
	}


	@Override
	public void setPaintColor(int color) {
		paintColor = color;
		if (whiteboardView != null) {
			whiteboardView.setPaintColor(color);
		}
	}

	/**
	 * 设置滚动偏移
	 *
	 * @param scrollOffset
	 */
	@Override
	public void setScrollOffset(int scrollOffset) {
		if (whiteboardView != null) {
			whiteboardView.setScrollOffset(scrollOffset);
		}
	}

	/**
	 * 设置是否可以滚动
	 *
	 * @param flag
	 */
	@Override
	public void setScrollable(boolean flag) {
		if (whiteboardView != null) {
			whiteboardView.setScroll(flag);
		}
	}

	/**
	 * 设置画笔大小
	 *
	 * @param size
	 */
	@Override
	public void setStrokeSize(int size) {
		strokeSize = size;
		if (whiteboardView != null) {
			whiteboardView.setStrokeWidth(size);
		}
	}

	/**
	 * 设置文本大小
	 *
	 * @param size
	 */
	@Override
	public void setTextSize(int size) {
		// The value is stored in sp; the view gets the pixel value for its current density.
		textSize = size;
		if (whiteboardView != null) {
			//sp转为px
			whiteboardView.setTextSize((int) DensityUtils.sp2px(whiteboardView.getContext(), size));
		}
	}

	/**
	 * 设置白板View
	 *
	 * @param whiteboardView 白板View
	 */
	@Override
	public void setWhiteboardView(CloudWhiteBoardView whiteboardView) {
		this.whiteboardView = whiteboardView;
		// A null view only clears the reference; the stored settings and cmdPresenter remain.
		if (whiteboardView != null) {
			// 配置初始化
			whiteboardView.setIsDraw(true);
			whiteboardView.setUrlTransformation(new LocalUrlTransformationImpl());
			whiteboardView.setPaintColor(paintColor);
			whiteboardView.setStrokeWidth(strokeSize);
			whiteboardView.setTextSize((int) DensityUtils.sp2px(whiteboardView.getContext(), textSize));
			whiteboardView.setDrawType(drawType);
			whiteboardView.setOnUndoableEditListener(undoableListener);
			whiteboardView.setOnRedoableEditListener(redoableListener);
			// 指令发送
			setOnWhiteboardOperateListener();
			// 创建白板指令处理器
			if (cmdPresenter == null) {
				cmdPresenter = new WhiteboardCmdPresenterImpl(this);
			}
		}
	}

	@Override
	public void startSendOperateCommand() {
		if (whiteboardView != null) {
			// Turns on the view's calls to the operate listener, which is where local edits are
			// sent out; stopSendOperateCommand turns them off.
			whiteboardView.startCallOperateListener();
		}
	}

	@Override
	public void stopSendOperateCommand() {
		if (whiteboardView != null) {
			whiteboardView.stopCallOperateListener();
		}
	}

	/**
	 * 撤销
	 */
	@Override
	public void undoDrawable() {
		if (whiteboardView != null) {
			whiteboardView.undoDrawable();
		}
	}
}
