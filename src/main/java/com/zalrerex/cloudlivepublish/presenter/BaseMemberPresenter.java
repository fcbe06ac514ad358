/*
 * Keeps the online member list of a room up to date from socket events. The constructor registers
 * listeners for the member total, join and leave events, which pass the raw arguments to the
 * subclass handlers; destroy must be called to unregister them. getMemberList requests the first
 * 100 members and rebuilds the shared memberMap from the answer, optionally leaving out "spadmin"
 * members and filling in avatar URLs. Results are delivered on the UI thread, and snapshotMembers
 * turns a map into a detached list.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.interfaces.IMember;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.MemberInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.common.utils.HandlerUtils;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员列表数据处理
 */

public abstract class BaseMemberPresenter {
    /**
     * 成员列表
     */
    private CopyOnWriteArrayList<MemberInfoBean> memberList;
    /**
     * 成员map
     */
    protected Map<String, MemberInfoBean> memberMap;
    /**
     * Socket管理类
     */
    private SocketManager socketManager;
    /**
     * 是否过滤主播
     */
    protected boolean filterZhubo;

    /**
     * The listener fields are set by their initializers before this body runs, so they are
     * non-null when registered. A null SocketManager skips registration.
     */
    public BaseMemberPresenter() {
        socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on(EVENT_MEMBER_TOTAL, memberTotalListener);
            socketManager.on("member:join:other", memberJoinListener);
            socketManager.on("member:leave", memberLeaveListener);
        }

        memberMap = new LinkedHashMap<>();
        memberList = new CopyOnWriteArrayList<>();
    }

    /**
     * 成员总数监听事件
     */
    private final Emitter.Listener memberTotalListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handleMemberTotal(args);
        }
    };

    /**
     * 入场事件监听
     */
    private final Emitter.Listener memberJoinListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handleMemberJoin(args);
        }
    };

    /**
     * 离场事件监听
     */
    private final Emitter.Listener memberLeaveListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handleMemberLeave(args);
        }
    };

    /**
     * 往房间的成员总数
     */
    protected abstract void handleMemberTotal(final Object[] args);

    /**
     * 用户入场
     */
    protected abstract void handleMemberJoin(final Object[] args);

    /**
     * 用户离场
     */
    protected abstract void handleMemberLeave(final Object[] args);

    /**
     * Sets an avatar URL only when the member has none and the user has a default avatar; an
     * avatar that is already present is kept.
     */
    protected static void fillAvatar(UserBean user, MemberInfoBean data) {
        if (user == null || data == null) {
            return;
        }
        if (user == null || user.defaultAvatar == null || !TextUtils.isEmpty(data.avatar)) {
            return;
        }
        data.avatar = FileCache.getAvatarUrl(data.avatarKey, data.xid, data.role, user.avatarHost, user.defaultAvatar);
    }

    /**
     * 复制一份数据
     */
    protected final List<MemberInfoBean> snapshotMembers(Map<String, MemberInfoBean> map) {
        // Rebuilds the shared memberList under the instance lock, in the map's iteration order
        // (insertion order for memberMap). It then returns a new ArrayList, so callers can change
        // the result without touching memberList.
        synchronized (this) {
            memberList.clear();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                memberList.add(map.get(key));
            }
        }
        return new ArrayList<MemberInfoBean>(memberList);
    }

    /**
     * Unregisters the three listeners and drops the SocketManager. After this, the emit in
     * getMemberList throws and is only printed.
     */
    public void destroy() {
        filterZhubo = false;
        if (socketManager != null) {
            socketManager.off(EVENT_MEMBER_TOTAL, memberTotalListener);
            socketManager.off("member:join:other", memberJoinListener);
            socketManager.off("member:leave", memberLeaveListener);
        }
        socketManager = null;
    }


    /**
     * Clears memberMap at once, then fills it from the ack of a "member:list" request for page 1
     * with size 100. Each ack argument is parsed as a JSON array of members. Entries are keyed by
     * uid, so a repeated uid keeps the data of the last entry while staying in its first position.
     */
    public void getMemberList(final IMember.GetMemberListCallback callback) {
        memberMap.clear();

        Ack ack = new Ack() {
            @Override
            public void call(Object... args) {
                // An ack with no arguments counts as a failure.
                if (args == null || args.length <= 0) {
                    if (callback != null) {
                        HandlerUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(-1, "获取在线用户列表失败");
                            }
                        });
                    }
                    return;
                }

                UserBean user = DataRepository.getUser();
                for (int i = 0, l = args.length; i < l; i++) {
                    String data = args[i].toString();
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(data);
                    } catch (final JSONException e) {
                        e.printStackTrace();

                        if (callback != null) {
                            HandlerUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFail(-1, e.getMessage());
                                }
                            });
                        }
                    }
                    if (jsonArray == null) {
                        continue;
                    }

                    for (int j = 0, size = jsonArray.length(); j < size; j++) {
                        MemberInfoBean member = MemberInfoBean.objectFromData(jsonArray.optString(j));
                        if (member != null) {
                            // With filterZhubo set, members whose role is "spadmin" are left out.
                            if (filterZhubo) {
                                if (TextUtils.equals(member.role, "spadmin")) {
                                    continue;
                                }
                            }
                            fillAvatar(user, member);
                            memberMap.put(member.uid, member);
                        }
                    }

                }

                if (callback != null) {
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback receives memberMap itself, not a copy.
                            callback.onSuccess(memberMap);
                        }
                    });

                }
            }
        };
        // Any throw while building or emitting the request, including a null socketManager after
        // destroy, is only printed, and the callback is never called.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", 1);
            jsonObject.put("size", 100);
            socketManager.emit("member:list", jsonObject, ack);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取成员总数事件id
     */
    public static final String EVENT_MEMBER_TOTAL = "member:total";

    /**
     * Affects only later getMemberList calls; destroy resets it to false.
     */
    public void setFilterZhubo(boolean filterZhubo) {
        this.filterZhubo = filterZhubo;
    }
}
