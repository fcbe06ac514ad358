/*
 * Declares the setters through which the RTC layer is handed its callbacks for errors, connection
 * status, media status, whiteboard power, whiteboard events, live duration, live state and
 * whiteboard recovery.
 */
package com.zalrerex.cloudlivepublish.rtc.interfaces;

import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.IWhiteBoard;
import com.zalrerex.cloudlivepublish.interfaces.OnLiveDurationListener;
import com.zalrerex.cloudlivepublish.interfaces.OnWhiteboardRecoverListener;
import com.zalrerex.cloudlivepublish.whiteboard.OnWhiteboardPowerListenter;

public interface IListenerManager {
    /**
     * Each setter takes a single listener object, and the interface does not say whether a later
     * call replaces an earlier one.
     */
    void setRtcErrorListener(OnRtcErrorListener listener);
    void setRtcStatusListener(OnRtcStatusListener listener);
    void setRtcMediaStatusListener(OnRtcMediaStatusListener listenert);
    /**
     *
     * @param listener 设置白板开关监听
     */
    void setWhiteboardPowerListener(OnWhiteboardPowerListenter listener);

    /**
     * 设置白板事件监听
     */
    void setWhiteBoardPresenter(IWhiteBoard.WhiteBoardPresenter whiteBoardPresenter);

    /**
     * 设置rtc互动直播时长监听
     */
    void setLiveDurationListener(OnLiveDurationListener liveDurationListener);

    /**
     * 设置直播监听
     */
    void setLiveListener(ILive.LiveListener liveListener);

    /**
     * 设置白板恢复监听
     */
    void setWhiteboardRecoverListener(OnWhiteboardRecoverListener whiteboardRecoverListener);
}
