/*
 * Receives callbacks from the WeChat Open SDK: the IWXAPI built in onCreate hands each delivered
 * intent to onReq or onResp. Requests from WeChat become a launch of EntranceActivity, carrying
 * either the original extras or the mini-program's extInfo as JSON, which also goes to
 * UzWx.miniToApp when that callback is set. Responses to the app's own calls are re-broadcast
 * inside the package with their result extras. After forwarding a request or a response the
 * activity finishes itself.
 */
package com.pellavio.api.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tim", "=========onCreate============");

        // The false argument is checkSignature, so this SDK instance does not verify the calling
        // app's signature.
        String appId = Util.getAppId(getApplicationContext());
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Tim", "=========onNewIntent============");

        // setIntent comes first so that later getIntent calls, such as the extras copy in
        // goToGetMsg, see this intent rather than the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("Tim", "=========onReq============");

        //微信小程序跳转的app获取参数。
        try {
            if (req != null) {

                // A GETMESSAGE_FROM_WX request only hands the launch extras on; every other type
                // is treated as a ShowMessageFromWX request carrying a WXAppExtendObject.
                if (req.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
                    goToGetMsg();
                } else {
                    Log.e("Tim", "=========req is not null ============");
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
                    if (showReq != null) {
                        Log.e("Tim", "=========showReq is not null ============");
                        WXMediaMessage wxMsg = showReq.message;
                        WXAppExtendObject extendObject = (WXAppExtendObject) wxMsg.mediaObject;

                        String extInfo = extendObject.extInfo;
                        // For an extInfo of page=2 the forwarded string is
                        // {"app_params":"page=2"}; a null extInfo leaves the key out, since
                        // JSONObject.put with a null value removes the mapping.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("app_params", extInfo);

                        if (UzWx.miniToApp != null) {
                            UzWx.miniToApp.success(jsonObject, false);
                        }

                        startMyActivity(jsonObject);

                        finish();
                    }
                }
            }

        } catch (Exception e) {
            // An exception anywhere above, for example from either cast or from a missing media
            // object, skips the remaining steps and only finishes the activity.
            finish();
        }
    }

    /**
     * Copies every extra of the current intent, which onNewIntent keeps up to date, into a launch
     * of EntranceActivity, then closes this activity.
     */
    private void goToGetMsg() {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * NEW_TASK with SINGLE_TOP lets an EntranceActivity already on top of its task receive the
     * JSON through onNewIntent instead of being recreated.
     */
    private void startMyActivity(JSONObject jsonObject) {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("wx_arguments", jsonObject.toString());
        this.startActivity(intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Tim", "=========onResp============");
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("errCode", resp.errCode);
        broadcastIntent.putExtra("type", resp.getType());
        broadcastIntent.putExtra("msg", resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Each cast relies on the SDK sending the matching Resp subclass for that type value;
            // other types carry only the three common extras.
            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
            String code = sendResp.code;
            broadcastIntent.putExtra("code", code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniProResp.extMsg;
            broadcastIntent.putExtra("extMsg", extraData);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            broadcastIntent.putExtra("templateId", subscribeMsgResp.templateID);
            broadcastIntent.putExtra("action", subscribeMsgResp.action);
            broadcastIntent.putExtra("openId", subscribeMsgResp.openId);
            broadcastIntent.putExtra("reserved", subscribeMsgResp.reserved);
            broadcastIntent.putExtra("scene", subscribeMsgResp.scene);
        }
        // The action is scoped to this package, so receivers must register for the package name
        // plus ".weixinshare"; the broadcast goes to this package alone. The code, extMsg and
        // subscribe extras are present only for their matching response type.
        broadcastIntent.setAction(getPackageName() + ".weixinshare");
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);

        // The switch only logs the outcome; receivers decide from the errCode extra, and the
        // activity finishes whatever the code.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }

        finish();
    }

}
