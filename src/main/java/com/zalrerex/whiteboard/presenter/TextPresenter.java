/*
 * Manages text entry on the whiteboard: it takes the board's views from the WhiteboardPresenter,
 * feeds touches through a TouchGestureDetector driven by TextGestureListener, and holds the state
 * that this listener, EditorDismissListener and KeyboardShowCallback share. Texts are edited in an
 * EditText overlaid on the board's FrameLayout, with a bottom dialog input when the context is an
 * Activity; committed text goes to the draw view together with the id in pendingTextId. release
 * drops the references and pending messages. A static helper that touches none of this state
 * builds fallback image URLs across host groups.
 */
package com.zalrerex.whiteboard.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zalrerex.common.utils.DensityUtils;
import com.zalrerex.whiteboard.drawable.CText;
import com.zalrerex.whiteboard.util.StringUtil;
import com.zalrerex.whiteboard.util.TouchGestureDetector;
import com.zalrerex.whiteboard.view.DrawFabricView;
import com.zalrerex.whiteboard.view.WatchFabricView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import java.util.ArrayList;
import java.util.List;

/**
 * 白板文本输入
 */
public class TextPresenter {
    /**
     * Needs a host whose whiteboard view is already built, since every view and the input method
     * are read from it here; the handler field is created before this body runs.
     */
    public TextPresenter(WhiteboardPresenter whiteboardPresenter) {
        host = whiteboardPresenter;
        whiteBoardView = host.getWhiteBoardView();
        watchView = whiteBoardView.getWatchFabricView();
        drawView = whiteBoardView.getDrawFabricView();
        editText = whiteBoardView.getEditText();
        context = whiteBoardView.getContext();
        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (gestureDetector == null) {
            gestureDetector = new TouchGestureDetector(context, new TextGestureListener(this));
        }
    }

    private WhiteboardPresenter host;
    private TouchGestureDetector gestureDetector;
    WhiteBoardView whiteBoardView;
    WatchFabricView watchView;
    DrawFabricView drawView;
    Context context;
    /**
     * Last touch position in screen pixels, the anchor for drag deltas.
     */
    float lastTouchX, lastTouchY;
    // dragging flag to check if the user drop the editText on WatchFabricview.
    boolean dragging = false;
    // editing flag to check whether state is edit state.
    boolean editing = false;
    /**
     * Screen position where the edited text will be committed; board coordinates times getScale.
     */
    int textX, textY;
    EditText editText;
    /**
     * Id of the text being re-edited, passed to addText; reset to an empty string after each
     * commit and on release.
     */
    String pendingTextId;
    InputMethodManager inputMethodManager;
    /**
     * Input created in the dialog by showEditor in the Activity case; KeyboardShowCallback focuses
     * it.
     */
    EditText dialogEditText;
    private Handler handler = new Handler(new KeyboardShowCallback(this));

    /**
     * Loads a picked text into the in-place EditText: its id, its size scaled and converted from
     * px to sp, its colour, content, and position scaled to the screen. The EditText is detached
     * from any current parent first, because addView throws for a view that already has one.
     */
    void bindText(CText text) {
        if (text == null || editText == null) return;
        pendingTextId = text.getId();
        editText.setTextSize(DensityUtils.px2sp(
                context, text.getTextSize() * getScale()));
        editText.setTextColor(text.getPaint().getColor());
        editText.setText(text.getText());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        editText.setX((int) (text.getXcoords() * getScale()));
        editText.setY((int) (text.getYcoords() * getScale()));
        if (editText.getParent() != null) {
            ((FrameLayout) editText.getParent()).removeView(editText);
        }
        whiteBoardView.getFrameLayout().addView(editText, params);
    }

    /**
     * Opens input for text. With an Activity this is a translucent dialog, fullscreen when the
     * activity window is, holding a single-line input at the bottom that is prefilled with text
     * and has the cursor at its end; the window resizes for the keyboard. Otherwise the in-place
     * EditText is focused and the keyboard forced open.
     */
    void showEditor(String text) {
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            Dialog dialog;
            if ((activity.getWindow().getAttributes().flags &
                    WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                dialog = new Dialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            } else {
                dialog = new Dialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
            }
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            FrameLayout layout = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            dialogEditText = new EditText(context);
            dialogEditText.setBackgroundColor(Color.parseColor("#F7F8FA"));
            dialogEditText.setMaxLines(1);
            dialogEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            dialogEditText.setText(text);
            dialogEditText.setSelection(text.length());
            layout.addView(dialogEditText, params);
            // Tapping the dialog's area outside the input commits and closes through
            // EditorDismissListener.
            layout.setOnClickListener(new EditorDismissListener(this, layout, dialog));
            dialogEditText.addTextChangedListener(new EditorTextWatcher(this));
            dialog.setContentView(layout);
            dialog.show();
            // show the soft keyboard for the dialog's input after a short delay
            handler.sendEmptyMessageDelayed(1, 100);
        } else {
            editText.setFocusable(true);
            editText.requestFocus();
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    final float getScale() {
        // Returns -1 after release, when host is null.
        return host == null ? -1 : host.getScaleRatio();
    }

    /**
     * 隐藏EditText供书写
     */
    public final void hideEditor() {
        // Does nothing after release; editing is reset only once a dialog input has been created.
        if (whiteBoardView == null || editText == null) {
            return;
        }
        whiteBoardView.getFrameLayout().removeView(editText);
        if (inputMethodManager != null && dialogEditText != null) {
            editing = false;
            inputMethodManager.hideSoftInputFromWindow(dialogEditText.getWindowToken(), 0);
        }
    }

    /**
     * 手势监听
     *
     * @param ev event
     * @return bool
     */
    public final boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector != null && gestureDetector.onTouchEvent(ev);
    }

    /**
     * 释放资源占用
     */
    public final void release() {
        inputMethodManager = null;
        pendingTextId = "";
        gestureDetector = null;
        host = null;
        whiteBoardView = null;
        watchView = null;
        drawView = null;
        editText = null;
        if (handler != null) {
            // Pending keyboard messages are removed so KeyboardShowCallback cannot run after
            // release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * @param src              图片地址
     * @param urlPaths         备用主机列表
     * @param isShowExtPicture 是否生成兼容后缀的地址
     * @return 候选地址列表，src 为空时返回 null
     */
    public static List<String> buildUrlCandidates(String src, List<List<String>> urlPaths, boolean isShowExtPicture) {
        // Builds image URLs to try in order. A source without http(s) comes back as the single
        // entry; otherwise the query after the first '?' is split off and re-appended to every
        // candidate. If the URL's host appears in a group of urlPaths, that group supplies the
        // hosts; else only the original URL is varied.
        List<String> candidates = new ArrayList<String>();
        if (TextUtils.isEmpty(src)) {
            return null;
        }

        String protocolStr = "";
        String url = "";
        String urlPath = "";
        String urlPostfix = "";
        String fileName = "";
        String extension = ""; //文件后缀
        String host = "";
        boolean match = false;
        int iqs = -1; //第一个问号
        int ipf = -1; //路径前斜杠
        int idot = -1;

        if (src.indexOf("http://") >= 0) {
            protocolStr = "http://";
        } else if (src.indexOf("https://") >= 0) {
            protocolStr = "https://";
        }

        if (protocolStr == "http://" || protocolStr == "https://") {
            if (src.indexOf("?") != -1) {
                iqs = src.indexOf("?");
                urlPostfix = src.substring(iqs + 1);
                url = src.substring(0, iqs);
            } else {
                urlPostfix = "";
                url = src;
            }
            host = StringUtil.getHost(url);
            extension = StringUtil.getExtension(url);

            //根据当前图片后缀名，拼装各种HOST下的新RUI，用于数据的拉取
            if (!TextUtils.isEmpty(host) && urlPaths != null && urlPaths.size() > 0) {
                // urlPath is the part between the host and the last '/'. fileName is the part
                // between the last '/' and the last '.', or the end when that part has no '.'.
                idot = url.lastIndexOf(".");
                ipf = url.lastIndexOf("/");
                urlPath = url.substring(url.indexOf(host) + host.length(), ipf);
                fileName = url.substring(ipf + 1, idot > ipf ? idot : url.length());
                for (int i = 0; i < urlPaths.size(); i++) {
                    List<String> paths = urlPaths.get(i);
                    // Only the first group containing the host is used.
                    if (paths != null && paths.contains(host)) {
                        addPathVariants(candidates, protocolStr, urlPaths.get(i),
                                urlPath, fileName, extension, urlPostfix, isShowExtPicture);
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    addUrlVariants(candidates, protocolStr, url,
                            urlPostfix, isShowExtPicture);
                }
            } else {
                addUrlVariants(candidates, protocolStr, url,
                        urlPostfix, isShowExtPicture);
            }
        } else {
            candidates.add(src);
        }
        return candidates;
    }

    private static void addUrlVariants(List<String> candidates,
                                       String protocolStr, String url, String postfix, boolean isShowExtPicture) {

        if (url == null) return;
        boolean hasPostfix;
        String ext = "";
        String compatibleStr = "";
        ext = StringUtil.getExtension(url).toLowerCase();
        hasPostfix = !TextUtils.isEmpty(postfix);
        if (isShowExtPicture && (ext.equals(".jpg") || ext.equals(".png"))) {
            compatibleStr = url.toLowerCase().replace(ext, ".jpeg");
            candidates.add(compatibleStr + (hasPostfix ? "?" + postfix : ""));
            candidates.add(url + (hasPostfix ? "?" + postfix : ""));
        } else if (isShowExtPicture && ext.equals(".jpeg")) {
            compatibleStr = url.toLowerCase().replace(ext, ".jpg");
            candidates.add(url + (hasPostfix ? "?" + postfix : ""));
            candidates.add(compatibleStr + (hasPostfix ? "?" + postfix : ""));
        } else {
            candidates.add(url + (hasPostfix ? "?" + postfix : ""));
        }
    }

    /**
     * Adds, for each host in order, the URL rebuilt from protocol, host, urlPath, '/', fileName
     * and extension plus the query, with the same .jpeg/.jpg pairing as addUrlVariants. Here the
     * extension is compared as given, so an upper-case .PNG gets only the plain form.
     */
    private static void addPathVariants(List<String> candidates,
                                        String protocolStr, List<String> hosts, String urlPath, String fileName, String extension, String postfix, boolean isShowExtPicture) {

        int hostsSize = hosts.size();
        boolean hasPostfix;
        for (int i = 0; i < hostsSize; i++) {
            String host = hosts.get(i);
            hasPostfix = !postfix.isEmpty();
            if (isShowExtPicture && (extension.equals(".jpg") || extension.equals(".png"))) {
                candidates.add(protocolStr + host + urlPath + "/" + fileName + ".jpeg" + (hasPostfix ? "?" + postfix : ""));
                //png与jgp做兼容
                candidates.add(protocolStr + host + urlPath + "/" + fileName + extension + (hasPostfix ? "?" + postfix : ""));
            } else if (isShowExtPicture && extension.equals(".jpeg")) {
                //jpeg做兼容
                candidates.add(protocolStr + host + urlPath + "/" + fileName + extension + (hasPostfix ? "?" + postfix : ""));
                candidates.add(protocolStr + host + urlPath + "/" + fileName + ".jpg" + (hasPostfix ? "?" + postfix : ""));
            } else {
                candidates.add(protocolStr + host + urlPath + "/" + fileName + extension + (hasPostfix ? "?" + postfix : ""));
            }
        }
    }
}
