/*
 * Sends WeChat OpenSDK requests and responses into the plug-in's WXEntryActivity and
 * WXPayEntryActivity the way WeChat would, and checks what each activity does with them. deliver()
 * writes the message into a Bundle, lets MMessageActV2.send build the start intent, captures that
 * intent from the shadow application, and builds the activity from it. Responses are expected to
 * come back as app-local broadcasts, read with lastBroadcast. Some requests are expected to start
 * EntranceActivity instead, and every test expects the callback activity to finish.
 */
package com.pellavio.api.wxapi;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat's results, sent as WeChat sends them, through the plug-in's callback activities. */
@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {
    /**
     * The shadow of this application records both the started activities that deliver() reads and
     * the broadcasts that lastBroadcast() reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent WeChat starts the activity with, carrying a request or response of the OpenSDK. */
    private Activity deliver(Class<? extends Activity> activity, Object message) {
        Bundle bundle = new Bundle();
        // Responses and requests each write themselves into the bundle. Anything that is not a
        // BaseResp is cast to BaseReq, so other objects throw ClassCastException.
        if (message instanceof BaseResp) {
            ((BaseResp) message).toBundle(bundle);
        } else {
            ((BaseReq) message).toBundle(bundle);
        }
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = activity.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Robolectric does not launch the activity that send() starts; it records the intent,
        // which is taken back on the next line.
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // WeChat, another app, reaches only an activity that the plug-in's manifest exports.
        assertTrue(app.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        // Building from the captured intent runs the activity through resume, where it handles the
        // message WeChat sent.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked; if nothing was broadcast, this fails with an
        // index error.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        return last;
    }

    @Test
    public void authCodeIsBroadcastToTheHostAlone() {
        List<String> codes = new ArrayList<>();
        // The receiver is registered as not exported, so it only gets broadcasts from inside the
        // app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("code"));
            }
        }, new IntentFilter("com.pellavio.api.weixinshare"), Context.RECEIVER_NOT_EXPORTED);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code-1";
        Activity activity = deliver(WXEntryActivity.class, resp);
        // Robolectric hands broadcasts to receivers on the main looper, so it is idled before the
        // receiver's list is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = lastBroadcast("com.pellavio.api.weixinshare");
        // The default of -99 keeps a missing extra from passing as ERR_OK.
        assertEquals(BaseResp.ErrCode.ERR_OK, sent.getIntExtra("errCode", -99));
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, sent.getIntExtra("type", 0));
        assertEquals("auth-code-1", sent.getStringExtra("code"));
        // The broadcast is addressed to the app's own package, and the local receiver is the only
        // listener it reaches.
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals(Collections.singletonList("auth-code-1"), codes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledAuthIsBroadcastWithoutCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Activity activity = deliver(WXEntryActivity.class, resp);
        Intent sent = lastBroadcast("com.pellavio.api.weixinshare");
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, sent.getIntExtra("errCode", 0));
        // A cancelled login carries no code extra.
        assertNull(sent.getStringExtra("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miniProgramResponseBroadcastsExtMsg() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"from\":\"mini\"}";
        Activity activity = deliver(WXEntryActivity.class, resp);
        Intent sent = lastBroadcast("com.pellavio.api.weixinshare");
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, sent.getIntExtra("type", 0));
        assertEquals("{\"from\":\"mini\"}", sent.getStringExtra("extMsg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miniProgramOpeningTheAppAnswersMiniToAppAndOpensTheHost() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        // The static miniToApp context records the ret of each reply. It is cleared right after
        // delivery so later tests do not share it.
        UzWx.miniToApp = new UZModuleContext(null, (success, ret, err, delete) -> replies.add(ret));
        // The host activity already runs, so the intent the callback activity opens can be handed
        // to it with newIntent.
        ActivityController<EntranceActivity> host = Robolectric.buildActivity(EntranceActivity.class).setup();
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // The WXAppExtendObject's "page=2" is expected both in the miniToApp reply and in the
        // host's arguments, under app_params.
        req.message = new WXMediaMessage(new WXAppExtendObject("page=2", (String) null));
        Activity activity = deliver(WXEntryActivity.class, req);
        UzWx.miniToApp = null;

        assertEquals("page=2", replies.get(0).getString("app_params"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), opened.getComponent().getClassName());
        // newIntent gives the opened intent to the running host; getWxArguments then holds JSON
        // with the same app_params.
        host.newIntent(opened);
        assertEquals("page=2", new JSONObject(host.get().getWxArguments()).getString("app_params"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscribeMessageResultIsBroadcastWithItsFields() {
        // WeChat hands the subscribe result back inside a ShowMessageFromWX request.
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        // The query fields are expected back as extras: template_id as templateId, openid as
        // openId, action, reserved, and scene as an int.
        req.message.messageExt = "weixin://?wx_internal_resptype=subscribemessage&ret=0&openid=o-1"
                + "&template_id=tpl-1&scene=1000&action=confirm&reserved=r-1";
        Activity activity = deliver(WXEntryActivity.class, req);
        Intent sent = lastBroadcast("com.pellavio.api.weixinshare");
        assertEquals(ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE, sent.getIntExtra("type", 0));
        assertEquals("tpl-1", sent.getStringExtra("templateId"));
        assertEquals("confirm", sent.getStringExtra("action"));
        assertEquals("o-1", sent.getStringExtra("openId"));
        assertEquals("r-1", sent.getStringExtra("reserved"));
        assertEquals(1000, sent.getIntExtra("scene", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getMessageRequestOpensTheHostWithWeChatExtras() {
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        req.transaction = "t-1";
        Activity activity = deliver(WXEntryActivity.class, req);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent's extras rebuild a GetMessageFromWX.Req with the same transaction.
        assertEquals("t-1", new GetMessageFromWX.Req(opened.getExtras()).transaction);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherRequestClosesTheActivity() {
        Activity activity = deliver(WXEntryActivity.class, new LaunchFromWX.Req());
        // A LaunchFromWX request opens nothing; the activity only finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payResultIsBroadcastAsWeixinpay() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        // Pay results go to WXPayEntryActivity and come back under the weixinpay action, with
        // errCode ERR_COMM kept.
        Activity activity = deliver(WXPayEntryActivity.class, resp);
        Intent sent = lastBroadcast("com.pellavio.api.weixinpay");
        assertEquals(BaseResp.ErrCode.ERR_COMM, sent.getIntExtra("errCode", 0));
        assertTrue(activity.isFinishing());
    }
}
