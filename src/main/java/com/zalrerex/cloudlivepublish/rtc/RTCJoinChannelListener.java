package com.zalrerex.cloudlivepublish.rtc;

/**
 * Once the teacher is in the RTC channel, the push URL is authenticated and the channel's mix is
 * pushed to it.
 */
final class RTCJoinChannelListener implements RtcController.JoinChannelListener {
    private RtcManager manager;

    RTCJoinChannelListener(RtcManager manager) {
        this.manager = manager;
    }

    @Override
    public void onJoined() {
        manager.authPublishStream();
    }
}
