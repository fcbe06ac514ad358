/*
 * Callback interface that receives each room notice as a NoticeEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.NoticeEntity;

public interface HtDispatchNoticeListener {
    void receiveNotice(NoticeEntity entity);
}
