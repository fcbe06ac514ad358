/*
 * Declares the two sides of a live-publishing screen. LivePresenter is what the screen calls to
 * drive publishing, the camera, audio, picture definition, the network line, zoom, socket
 * listeners and lifecycle. LiveListener is how start and stop results come back. A caller passes
 * its listeners in through setStreamerListener and setLiveListener, and the implementation reports
 * each startLive or stopLive outcome through the LiveListener it holds. As interfaces they keep no
 * state, so any required order of calls is set by the implementing class.
 */
package com.zalrerex.cloudlivepublish.interfaces;

import android.support.annotation.FloatRange;

import com.zalrerex.cloudlivepublish.model.bean.DefinitionBean;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livestreaming.model.VideoConfig;

import java.util.List;

/**
 * 直播相关接口
 */
public interface ILive {

    /**
     * The host forwards its own lifecycle into onPause, onResume and onDestroy. The FloatRange
     * annotation on setZoomByPercent limits percent to 0.0 through 1.0, and Android lint checks
     * that range at call sites that pass constants.
     */
    interface LivePresenter {

        /**
         * 设置推流监听
         */
        void setStreamerListener(PublishStreamListener listener);

        /**
         * 发起推流回调
         */
        void setLiveListener(ILive.LiveListener listener);

        /**
         * 设置美颜
         *
         * @param enable true:开启；false；关闭
         */
        void setSkinBlur(boolean enable);

        /**
         * 提前配置音视频设备
         */
        boolean prepare();

        /**
         * 发起推流
         */
        void startLive();

        /**
         * 停止推流
         */
        void stopLive();

        /**
         * 开启直播流
         */
        void openLiveStream();

        /**
         * 关闭直播流
         */
        void closeLiveStream();

        /**
         * 打开相机
         */
        void openCamera();

        /**
         * 关闭相机
         */
        void closeCamera();

        /**
         * 切换摄像头
         */
        void swapCamera();

        /**
         * Returns a boolean where swapCamera returns nothing, so a caller can branch on the
         * result. What true means is defined by the implementation.
         */
        boolean toggleCamera();

        /**
         * 设置画质
         */
        boolean setDefinition(String definition);

        /**
         * 获取直播清晰度列表
         */
        List<DefinitionBean> getDefinitionList();

        /**
         * 获取是否静音
         */
        boolean isMute();

        /**
         * 设置静音或开启声音
         */
        void setIsMute(boolean isMute);

        /**
         * 用于静音
         */
        boolean toggleMute();

        /**
         * 网络速率，网络线路列表
         */
        List<SpeedLine> getSpeedLineList();

        /**
         * 设置网络等线路
         *
         * @param callback 切换线路
         */
        void setSpeedLine(SpeedLine speedLine, Callback callback);

        /**
         * 设置延迟和丢包监听回调
         *
         * @param listener 延迟和丢包监听回调
         */
        void setDelayAndPacketLossListener(OnDelayAndPacketLossListener listener);

        /**
         * 获取当先帧率
         */
        int getSendFrameRate();

        /**
         * Get zoom percent
         */
        float getZoomPercent();

        /**
         * Set zoom with percent
         *
         * @param percent Zoom percent
         */
        void setZoomByPercent(@FloatRange(from = 0.0, to = 1.0) float percent);


        /**
         * 添加socket连接状态监听
         */
        void addOnSocketConnectionListener(OnSocketConnectListener onSocketConnectListener);

        /**
         * 移除socket连接状态监听
         */
        void removeSocketConnectionListener(OnSocketConnectListener onSocketConnectListener);

        /**
         * 重置分辨率
         */
        boolean resetVideoConfig(VideoConfig videoConfig);

        /**
         * 响应生命周期的onPause
         */
        void onPause();

        /**
         * onPause
         */
        public void onPause(boolean onHiddenChanged);

        /**
         * 响应生命周期的onResume
         */
        void onResume();

        /**
         * 响应生命周期的onDestroy
         */
        void onDestroy();

        /**
         * 是否关闭摄像头
         */
        boolean isCloseCamera();

        /**
         * 获取当前的state
         */
        int getStreamState();

        /**
         * Orientation is a plain int with no annotation limiting its values, so callers and the
         * implementation must agree on its encoding. getOrientation reads it back.
         */
        void setOrientation(int orientation);

        int getOrientation();
    }

    /**
     * Registered through LivePresenter.setLiveListener. Start and stop each have a success method
     * and a failure method that carries an error string.
     */
    interface LiveListener {
        void onStartLiveSuccess();

        void onStartLiveFail(String error);

        void onStopLiveSuccess();

        void onStopLiveFail(String error);

        /**
         * Takes no arguments, so unlike the failure methods it carries no error text.
         */
        void onKickZhubo();
    }
}
