/*
 * Holds the push settings for one live session and builds RTMP push URLs from the currently
 * selected CDN line. The constructor takes the line list from the live data and selects index 0,
 * and changeNextCDN moves round the list; each selection resets the push mode and the NGB IP list.
 * getRtmpPushUrl chooses between an NGB IP and the domain, and buildPushUrl ranks a local KCP
 * proxy first, then the WS proxy, then that choice. The NGB IP list can be filled by requesting
 * getRequestNGBIPUrl with getReqestNGBHeads and passing the reply to parseNGBResult, then stepped
 * through with toNextNgbIP.
 */
package com.zalrerex.cloudlivepublish.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;
import com.zalrerex.cloudlivepublish.model.gson.DNNGBGson;
import com.zalrerex.cloudlivepublish.model.gson.LiveGson;
import com.zalrerex.liblog.ZalreRexLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaConfig implements Serializable {
    private static final long serialVersionUID = -1760563991170693814L;
    public static final String PUSH_MODE_IP = "ip";
    public static final String PUSH_MODE_DNS = "dns";
    public static final String PUSH_MODE_NGB = "ngb";
    /**
     * Holds one of the three PUSH_MODE constants; it comes from the selected line and can be
     * overridden by selectCurrentServer or setPushMode.
     */
    private String pushMode;//ngb,dns,ip
    private LiveGson.LiveData.NewRtmpServerData currentServer;
    private List<LiveGson.LiveData.NewRtmpServerData> rtmpServers;
    private LiveGson.LiveData liveData;
    public int currentCameraVideIndex = 1;
    /**
     * The URL last returned by either getRtmpPushUrl overload; null until the first call.
     */
    private String lastRtmpPushUrl;
    /**
     * Set by changeNoProxyCDN and cleared by changeNextCDN; while it is true, both isStartKcpProxy
     * and isStartWSProxy return false.
     */
    private boolean noProxy;//不走代理推流
    private int currentCdnIndex = 0;//当前使用的cdn线路
    /**
     * The NGB IP that was current before the last line switch or mode switch; it may be null.
     */
    private String lastPushIP = "";
    /**
     * Recomputed on every buildPushUrl call, so it describes only the most recent URL built there.
     */
    private boolean proxyed = false;//推流是否通过代理
    /**
     * Candidate NGB IPs; ngbIPIndex points at the one in use and is reset to 0 whenever the array
     * is replaced.
     */
    private String[] ngbIPs = null;
    private int ngbIPIndex = 0;
    /**
     * If liveData.rtmpServers is null or empty, currentServer stays null and the URL builders
     * return empty strings.
     */
    public MediaConfig(@NonNull LiveGson.LiveData liveData) {
        this.liveData = liveData;
        this.rtmpServers = liveData.rtmpServers;
        this.currentCdnIndex = 0;
        selectCurrentServer();
    }

    private String buildLocalUrl(String id) {
        if (currentServer == null) {
            return "";
        }
        String host = currentServer.host;
        return new StringBuilder("rtmp://")
                .append("127.0.0.1:9527/")
                .append(host)
                .append("/")
                .append(currentServer.app)
                .append("/")
                .append(id)
                .append(TextUtils.isEmpty(currentServer.query) ? "" : "?" + currentServer.query).toString();
    }

    /**
     * @param id        推流码
     * @param serverIps NGB使用的IP地址
     */
    private String buildPushUrl(String id, String serverIps) {
        proxyed = false;
        String rtmpPushUrl = "";
        // Precedence: KCP proxy, then WS proxy, then the given IP, then the plain domain; with no
        // line the URL stays empty.
        if (currentServer == null) {
            return rtmpPushUrl;
        }
        if (!noProxy && isStartKcpProxy()) {
            proxyed = true;
            rtmpPushUrl = buildLocalUrl(id);
        } else if (!noProxy && isStartWSProxy()) {
            proxyed = true;
            rtmpPushUrl = getOriginallyUrl(currentServer.host + ":" + 1935, currentServer.app, id, currentServer.query);
        } else {
            if (!TextUtils.isEmpty(serverIps)) {
                rtmpPushUrl = getNGBUrl(serverIps, currentServer.host, currentServer.app, id, currentServer.query);
            } else {
                rtmpPushUrl = getOriginallyUrl(currentServer.host, currentServer.app, id, currentServer.query);
            }
        }
        return rtmpPushUrl;
    }

    /**
     * An out-of-range index wraps to 0. A line with an rtmpProxy, and noProxy false, is forced
     * into ip mode. The NGB list is seeded with the line's single ip, or set to null when the line
     * has none.
     */
    private void selectCurrentServer() {
        if ((rtmpServers != null && !rtmpServers.isEmpty())) {
            if (currentCdnIndex >= rtmpServers.size()) currentCdnIndex = 0;
            currentServer = rtmpServers.get(currentCdnIndex);
            pushMode = currentServer.pushMode;
            if (!PUSH_MODE_IP.equals(pushMode)) {
                pushMode = isStartKcpProxy() ? PUSH_MODE_IP : pushMode;
            }
            ngbIPs = TextUtils.isEmpty(currentServer.ip) ? null : new String[]{currentServer.ip};
            ngbIPIndex = 0;
        } else {
            currentServer = null;
        }
    }

    /**
     * 是否有下一条CDN
     */
    public boolean hasNextCDN() {
        // True only when the current line is not the last one; with 3 lines and index 2 it returns
        // false, even though changeNextCDN itself would wrap.
        return rtmpServers != null && currentCdnIndex < rtmpServers.size() - 1;
    }

    /**
     * 切换CDN线路
     */
    public void changeNextCDN() {
        // With 3 lines, index 2 wraps back to 0.
        if (currentCdnIndex < rtmpServers.size() - 1) {
            currentCdnIndex++;
        } else {
            currentCdnIndex = 0;
        }
        noProxy = false;
        // Read before selectCurrentServer replaces ngbIPs, so it records the previous line's IP.
        lastPushIP = getCurrentNgbIP();
        selectCurrentServer();
    }

    /**
     * cdn线路以rtmp的方式推，不走代理
     */
    public void changeNoProxyCDN() {
        noProxy = true;
    }

    public String getCameraRecordID() {
        return "video_1";
    }


    public String getCurrentNgbIP() {
        // Returns null when there is no list or the index has run past its end.
        if (ngbIPs != null && ngbIPIndex < ngbIPs.length) {
            return ngbIPs[ngbIPIndex];
        }
        return null;
    }

    public String getCurrentPushHost() {
        return currentServer != null ? currentServer.host : null;
    }

    public String getCurrentQuic() {
        return currentServer == null ? "" : currentServer.quic;
    }

    public LiveGson.LiveData.NewRtmpServerData getCurrentRtmpServerData() {
        return currentServer;
    }

    public String[] getDomains() {
        if (rtmpServers == null || rtmpServers.isEmpty()) {
            return new String[0];
        }
        // Hosts of every line, in list order.
        String[] domains = new String[rtmpServers.size()];
        for (int i = 0; i < rtmpServers.size(); i++) {
            domains[i] = rtmpServers.get(i).host;
        }
        return domains;
    }

    public String getLastPushIP() {
        return lastPushIP;
    }

    public String getLastRtmpPushUrl() {
        return this.lastRtmpPushUrl;
    }

    public String getLiveId() {
        return liveData.liveid;
    }

    /**
     * 拼接NGB推流URL
     *
     * @param ngb  NGB的IP地址
     * @param host 推流host
     * @param app  推流app
     * @param rid  推流码
     * @param q    推流query
     */
    public String getNGBUrl(String ngb, String host, String app, String rid, String q) {
        return new StringBuilder("rtmp://")
                .append(ngb)
                .append("/").
                        append(host).
                        append("/").
                        append(app).
                        append("/").
                        append(rid).
                        append(TextUtils.isEmpty(q) ? "" : "?" + q).toString();
    }

    /**
     * 拼接推流URL，不使用NGB时
     *
     * @param host 推流host
     * @param app  推流app
     * @param rid  推流码
     * @param q    推流query
     */
    public String getOriginallyUrl(String host, String app, String rid, String q) {
        return new StringBuilder("rtmp://")
                .append(host)
                .append("/")
                .append(app)
                .append("/")
                .append(rid)
                .append(TextUtils.isEmpty(q) ? "" : "?" + q).toString();
    }

    /**
     * 获取代理地址列表
     */
    public ArrayList<SpeedLine> getProxys() {
        return currentServer == null ? new ArrayList<SpeedLine>() : currentServer.proxys;
    }

    public String getPushMode() {
        return pushMode;
    }

    public int getPushProxy() {
        return currentServer == null ? 0 : currentServer.pushProxy;
    }

    /**
     * 仅在type = 4 时需要携带头信息WS_URL/WS_RETIP_NUM/WS_URL_TYPE;
     * 其format为：
     * WS_URL：推流的路径，格式为：rtmp://host/app/推流ID?query
     * WS_RETIP_NUM：需要返回的IP个数，取4
     * WS_URL_TYPE：取1
     */
    public Map<String, String> getReqestNGBHeads() {
        Map<String, String> map = null;
        // With no line selected the type is -1, so the result is null; only type 4 produces
        // headers.
        int type = currentServer != null ? currentServer.type : -1;
        if (type == 4) {
            map = new HashMap<>();
            String url = getOriginallyUrl(currentServer.host, currentServer.app, getRtmpID_Camera(), currentServer.query);
            map.put("WS_URL", url);
            map.put("WS_RETIP_NUM", "4");
            map.put("WS_URL_TYPE", "1");
        }
        return map;
    }

    /**
     * 请求NGB IP的URL
     */
    public String getRequestNGBIPUrl() {
        // Only types 4 and 1 have a lookup endpoint; any other type, or no line, gives null.
        String ngbUrl = null;
        if (currentServer != null) {
            int type = currentServer.type;
            if (type == 4) {
                ngbUrl = "https://sdkoptedge.chinanetcenter.com";
            } else if (type == 1) {
                ngbUrl = "http://dnlive.fastcdn.com/tflivepush";
            }
        }
        return ngbUrl;
    }

    public String getRtmpID_Camera() {
        return currentServer == null ? "" : currentServer.path;
    }

    public LiveGson.LiveData.RtmpProxy getRtmpProxy() {
        return currentServer == null ? null : currentServer.rtmpProxy;
    }

    public String getRtmpProxyId() {
        // Returns an empty string rather than null when no proxy id exists.
        return currentServer != null && currentServer.rtmpProxy != null ? currentServer.rtmpProxy.id : "";
    }

    public String getRtmpPullHost() {
        if (currentServer == null) {
            return "";
        }
        StringBuilder url = new StringBuilder();
        url.append("rtmp://").append(currentServer.hostGet).append("/").append(currentServer.app);
        return url.toString();
    }

    /**
     * 得到推流地址
     */
    public String getRtmpPushUrl() {
        String ngbIP = getCurrentNgbIP();
        // Only the ip and ngb modes push to an IP, and only when one is available; the dns mode,
        // or an exhausted IP list, falls back to the domain. buildPushUrl still ranks the proxies
        // above either choice.
        if ((PUSH_MODE_IP.equals(pushMode) || PUSH_MODE_NGB.equals(pushMode)) && !TextUtils.isEmpty(ngbIP)) {
            lastRtmpPushUrl = buildPushUrl(getRtmpID_Camera(), ngbIP);//指定IP推流
        } else {
            lastRtmpPushUrl = buildPushUrl(getRtmpID_Camera(), "");//走域名推流
        }
        ZalreRexLogger.i("url:%s", lastRtmpPushUrl);
        return lastRtmpPushUrl;
    }

    /**
     * Mode 1 gives the local KCP URL, mode 2 gives the WS form on port 1935, and any other value
     * gives the plain domain URL; noProxy, NGB IPs and proxyed play no part here.
     */
    public String getRtmpPushUrl(int mode) {
        String ridCamera = getRtmpID_Camera();
        if (mode == 1) {
            lastRtmpPushUrl = buildLocalUrl(ridCamera);
        } else if (mode == 2) {
            //走websocket
            lastRtmpPushUrl = getOriginallyUrl(currentServer.host + ":" + 1935, currentServer.app, ridCamera, currentServer.query);
        } else {
            lastRtmpPushUrl = getOriginallyUrl(currentServer.host, currentServer.app, ridCamera, currentServer.query);
        }
        ZalreRexLogger.i("getRtmpPushUrl:%s", lastRtmpPushUrl);
        return lastRtmpPushUrl;
    }

    public boolean isProxyed() {
        return proxyed;
    }

    /**
     * 是否启动KCP代理流程
     */
    public boolean isStartKcpProxy() {
        // Both proxy checks read noProxy, so changeNoProxyCDN switches off both proxy routes at
        // once.
        return currentServer != null && currentServer.rtmpProxy != null && !noProxy;
    }

    /**
     * 是否启动WS代理流程
     */
    public boolean isStartWSProxy() {
        return currentServer != null && currentServer.pushProxy == 2 && !noProxy;
    }

    public boolean ngbIPIsEmpty() {
        return ngbIPs == null || ngbIPs.length == 0;
    }

    public void parseNGBResult(String result) {
        // An empty reply returns early and keeps the current list; a reply for any type other than
        // 4 or 1 clears it.
        if (TextUtils.isEmpty(result) || currentServer == null) {
            return;
        }
        String[] ngbIps = null;
        if (currentServer.type == 4) {
            // Type 4 replies are plain text with one IP per line.
            ngbIps = result.split("\n");
        } else if (currentServer.type == 1) {
            DNNGBGson gson = new Gson().fromJson(result, DNNGBGson.class);
            if (gson != null) {
                List<String> ips = new ArrayList<>();
                // Suggested IPs are placed ahead of backup IPs.
                if (gson.sug != null && gson.sug.size() > 0) {
                    ips.addAll(gson.sug);
                }
                if (gson.bak != null && gson.bak.size() > 0) {
                    ips.addAll(gson.bak);
                }
                int size = ips.size();
                // Trims from the end down to 4 entries: with 3 suggested and 2 backup IPs, the 3
                // suggested and the first backup remain.
                while (size > 4) {
                    ips.remove(--size);
                }
                if (ips.size() > 0) {
                    ngbIps = new String[ips.size()];
                    ips.toArray(ngbIps);
                }
            }
        }
        setNGBIPArray(ngbIps);
    }

    public void setNGBIPArray(String[] ips) {
        this.ngbIPs = ips;
        this.ngbIPIndex = 0;
    }

    public void setPushMode(String mode) {
        // An empty mode, or the mode already in use, is ignored.
        if (TextUtils.isEmpty(mode) || mode.equals(pushMode)) {
            return;
        }
        lastPushIP = getCurrentNgbIP();
        pushMode = mode;
        // Switching to ngb or dns drops the IP list, while switching to ip keeps it.
        if (PUSH_MODE_NGB.equals(pushMode) || PUSH_MODE_DNS.equals(pushMode)) {
            ngbIPs = null;
        }
    }

    public String toNextNgbIP() {
        // Advances and returns the next IP, or returns null at the last entry with the index
        // unchanged; with 2 IPs at index 0 it returns the second, then null on the next call.
        return ngbIPs == null || ngbIPIndex >= ngbIPs.length - 1 ? null : ngbIPs[++ngbIPIndex];
    }
}
