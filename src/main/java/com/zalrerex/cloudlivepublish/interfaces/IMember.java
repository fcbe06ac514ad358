/*
 * Declares how a member screen talks to its presenter. It registers an UpdateMemberListener for
 * counts and lists, and asks for the full list through GetMemberListCallback. MemberListener
 * carries single join and leave events plus a total.
 */
package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.MemberInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 成员相关接口
 */
public interface IMember {

    interface MemberPresenter {
        void setUpdateMemberListener(UpdateMemberListener listener);

        void getMemberList(GetMemberListCallback callback);
    }

    interface MemberListener {
        void onMemerTotal(int total);

        void onMemberJoin(MemberInfoBean member);

        void onMemberLeave(MemberInfoBean member);
    }

    interface UpdateMemberListener {
        void onUpdateMemberNum(int total);

        void onUpdateMemberList(List<MemberInfoBean> members);
    }

    /**
     * The presenter answers through onSuccess/onFail, which hand on to success/fail: the members
     * in the map's order, and the message.
     */
    interface GetMemberListCallback {
        void success(List<MemberInfoBean> members);

        void fail(String msg);

        /**
         * Builds a new ArrayList from the map's values on each call, so the implementer may change
         * the list without touching the map. A null map throws NullPointerException here.
         */
        default void onSuccess(Map<String, MemberInfoBean> members) {
            success(new ArrayList<>(members.values()));
        }

        default void onFail(int code, String msg) {
            fail(msg);
        }
    }
}
