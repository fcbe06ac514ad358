/*
 * Turns member events delivered through BaseMemberPresenter's hooks into listener calls on the UI
 * thread and keeps the shared memberMap current. Total-count events go to both listeners. Join and
 * leave events update memberMap entry by entry, notify the member listener for each entry, and
 * then send one snapshot of the whole map to the update listener. Each event argument is expected
 * to be a JSONObject whose "args" object holds the payload, and entries without "args" are
 * skipped. The listener fields are read when each posted runnable runs, so the listeners set at
 * that moment receive the event.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.interfaces.IMember;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.MemberInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.common.utils.HandlerUtils;

import org.json.JSONObject;

public class MemberPresenterImpl extends BaseMemberPresenter implements IMember.MemberPresenter {
    /**
     * When this is null at the moment a posted runnable runs, that event is dropped for this
     * listener.
     */
    IMember.MemberListener memberListener;
    IMember.UpdateMemberListener updateMemberListener;

    @Override
    protected final void handleMemberTotal(Object[] args) {
        if (args != null && args.length > 0) {
            // A count of any other type, such as a Long or a String, is ignored without notice.
            if (args[0] instanceof Integer) {
                final int count = (Integer) args[0];
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (memberListener != null) {
                            memberListener.onMemerTotal(count);
                        }
                        if (updateMemberListener != null) {
                            updateMemberListener.onUpdateMemberNum(count);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected final void handleMemberJoin(Object[] args) {
        if (args == null || args.length <= 0) {
            return;
        }
        UserBean userBean = DataRepository.getUser();
        for (int i = 0; i < args.length; i++) {
            // This cast is outside the try, so an argument that is not a JSONObject throws
            // ClassCastException, which stops the remaining entries and the final snapshot.
            JSONObject json = (JSONObject) args[i];
            json = json.optJSONObject("args");
            if (json == null) {
                continue;
            }
            try {
                // A missing "member" leaves member null, so toString throws inside the try and
                // only that entry is skipped.
                JSONObject member = json.optJSONObject("member");

                final MemberInfoBean bean = MemberInfoBean.objectFromData(member.toString());
                if (bean == null) {
                    continue;
                }
                // When filterZhubo is set, members with role "spadmin" are neither stored nor
                // announced.
                if (filterZhubo) {
                    if (TextUtils.equals(bean.role, "spadmin")) continue;
                }
                fillAvatar(userBean, bean);
                // The map is keyed by uid, so a repeated join replaces the earlier entry instead
                // of duplicating it, although onMemberJoin fires again.
                memberMap.put(bean.uid, bean);
                fillAvatar(userBean, bean);
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (memberListener != null) {
                            memberListener.onMemberJoin(bean);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // One snapshot is sent per batch, even when no entry was added. snapshotMembers runs on
        // the UI thread when the runnable runs, so it shows the map as it is at that moment.
        HandlerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateMemberListener != null) {
                    updateMemberListener.onUpdateMemberList(snapshotMembers(memberMap));
                }
            }
        });
    }


    @Override
    protected final void handleMemberLeave(Object[] args) {
        if (args == null || args.length <= 0) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            JSONObject json = (JSONObject) args[i];
            json = json.optJSONObject("args");
            if (json == null) {
                continue;
            }
            try {
                // A missing uid gives "", so the remove matches only a member stored under an
                // empty uid.
                String uid = json.optString("uid");
                memberMap.remove(uid);
                // The bean is built from the "args" object itself, not from a nested "member" as
                // on join, and the listener gets it even when the uid was not in the map.
                final MemberInfoBean bean = MemberInfoBean.objectFromData(json.toString());
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (memberListener != null) {
                            memberListener.onMemberLeave(bean);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is the same single snapshot per batch as on join.
        HandlerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateMemberListener != null) {
                    updateMemberListener.onUpdateMemberList(snapshotMembers(memberMap));
                }
            }
        });
    }

    public void setMemberListener(IMember.MemberListener memberListener) {
        this.memberListener = memberListener;
    }

    @Override
    public void setUpdateMemberListener(IMember.UpdateMemberListener updateMemberListener) {
        this.updateMemberListener = updateMemberListener;
    }

}
