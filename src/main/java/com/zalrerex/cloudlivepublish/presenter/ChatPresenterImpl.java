/*
 * Keeps a chat session over the shared socket: the constructor subscribes two listener objects to
 * the chat and flower events, sendMessage checks the text and emits a chat event with an
 * acknowledgement handler, and destroy unsubscribes those same listener instances and drops the
 * update listener. Incoming chat records are parsed with a Gson instance that has a custom adapter
 * for the attr field. resolveAvatar fills in an avatar URL when a record has none. destroy nulls
 * the socket reference, so it must be the last call on an instance.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalrerex.cloudlivepublish.interfaces.IChat;
import com.zalrerex.cloudlivepublish.model.bean.ChatBean;
import com.zalrerex.cloudlivepublish.model.bean.DefaultAvatarBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;

import io.socket.emitter.Emitter;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ChatPresenterImpl implements IChat.ChatPresenter {

    private SocketManager socketManager;
    /**
     * Gson for chat payloads; the registered adapter turns attr into an Attr that holds only its v
     * string, or into null when attr is not an object with a usable v.
     */
    Gson gson = new GsonBuilder()
            .registerTypeAdapter(ChatBean.Attr.class, new JsonArrayToJsonObjectAdapter())
            .create();

    IChat.UpdateChatListener updateChatListener;
    /**
     * A copy-on-write list, so iterating it is not disturbed by concurrent writes; each write
     * copies the backing array.
     */
    List<ChatBean> chatList = new CopyOnWriteArrayList<>();

    int addedCount = 0;

    static int maxChatSize = 100;

    public ChatPresenterImpl() {
        socketManager = SocketManager.getInstance();
        // Field initializers run before this constructor body, so both listener fields are already
        // built when registered here; destroy must pass these same instances to off.
        socketManager.on("chat:send", chatSendListener);
        socketManager.on("flower:send", flowerSendListener);
    }

    @Override
    public void destroy() {
        socketManager.off("chat:send", chatSendListener);
        socketManager.off("flower:send", flowerSendListener);
        socketManager = null;
        updateChatListener = null;
    }

    @Override
    public void sendMessage(String message, IChat.SendMessageCallback callback) {
        // Checks run in order: empty text fails with -10001, then a disconnected socket fails with
        // -10003; each failure calls back if a callback exists and returns without emitting.
        if (TextUtils.isEmpty(message)) {
            if (callback != null) {
                callback.sendMessageFail(-10001, "聊天内容不能为空");
            }
            return;
        }

        if (!SocketManager.getInstance().connected()) {
            if (callback != null) {
                callback.sendMessageFail(-10003, "socket未连接");
            }
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("msg", message);
            // The ack object receives this presenter and the callback, so success or failure is
            // reported when the server answers, not in this method.
            SocketManager.getInstance().emit("chat:send", data, new SendMessageAck(this, callback));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (callback != null)
                callback.sendMessageFail(-10001, "发送失败");
        }
    }

    @Override
    public void setUpdateChatListener(IChat.UpdateChatListener listener) {
        updateChatListener = listener;
    }

    /**
     * Sets chatBean.avatar only when it is empty and the cached user has default avatars, so an
     * avatar already present is never overwritten.
     */
    static void resolveAvatar(UserBean cachedUserBean, ChatBean chatBean) {
        if (cachedUserBean == null
                || chatBean == null
                || cachedUserBean == null
                || cachedUserBean.defaultAvatar == null
                || !TextUtils.isEmpty(chatBean.avatar))
            return;
        // get the parameter
        int role = chatBean.a;
        int avatarUid = chatBean.xid;
        String roleName = chatBean.role;
        String avatarV = "";
        if (chatBean.attr != null) {
            avatarV = chatBean.attr.v;
        }
        String avatarHost = cachedUserBean.avatarHost;
        DefaultAvatarBean defaultAvatarBean = cachedUserBean.defaultAvatar;
        String avatar = null;

        //set avatar
        if (role == 1 && !TextUtils.isEmpty(avatarHost)) {
            avatar = avatarHost + "/avatar/" + (avatarUid % 255) + "/" + (avatarUid % 600) + "/" + (avatarUid % 1024) + "/" + avatarUid + ".jpg";
            if (!TextUtils.isEmpty(avatarV)) {
                avatar = avatar + "?v=" + avatarV;
            }
        } else {
            // Other roles start from the default user image, which is replaced by the admin or
            // spadmin image when the role name matches; any other name keeps the user image.
            if (defaultAvatarBean != null) {
                avatar = defaultAvatarBean.user;
                if (!TextUtils.isEmpty(roleName)) {
                    switch (roleName) {
                        case "admin":
                            avatar = defaultAvatarBean.admin;
                            break;
                        case "spadmin":
                            avatar = defaultAvatarBean.spadmin;
                            break;
                        case "user":
                            avatar = defaultAvatarBean.user;
                            break;
                    }
                }
            }
        }
        chatBean.avatar = avatar;
    }

    private Emitter.Listener chatSendListener = new ChatSendListener(this);

    private Emitter.Listener flowerSendListener = new FlowerSendListener(this);

    /**
     * 定制化的ChatBean的Gson解析
     */
    static class JsonArrayToJsonObjectAdapter implements JsonDeserializer<ChatBean.Attr> {
        private JsonArrayToJsonObjectAdapter() {}

        @Override
        public ChatBean.Attr deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Any parse problem, such as a non-object element, a missing v or a v that is not a
            // primitive, is swallowed and yields null, so a bad attr does not fail the whole chat
            // record.
            ChatBean.Attr attr = null;
            try {
                JsonObject jsonObject = json.getAsJsonObject();
                String v = jsonObject.get("v").getAsString();
                attr = new ChatBean.Attr();
                attr.v = v;
            } catch (Exception e) {
            }
            return attr;
        }
    }

}
