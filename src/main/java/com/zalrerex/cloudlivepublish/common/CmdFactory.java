/*
 * Builds the JSON command strings for a live lesson: start and stop, page turns, page preloads,
 * clearing, camera on/off, camera stream start/stop and whiteboard drawing. Each public builder
 * fills a JSONObject with short keys (x user, p board id, c content, st seconds since start, t
 * command type) and returns its text. If a JSONException occurs, the builder prints it and still
 * returns whatever was filled. Page-related builders share buildWhiteboardData to compose the
 * pipe-separated content string. While sendCmdNum is true, each command also carries the next
 * value of the static commandSequence, which getStartCmd resets to 1.
 */
package com.zalrerex.cloudlivepublish.common;

import android.text.TextUtils;

import com.zalrerex.common.utils.ColorUtils;
import com.zalrerex.common.utils.LogUtils;
import com.zalrerex.whiteboard.drawable.CDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdFactory {
    /**
     * Shared sequence number written to the n key. Every builder except getStartCmd pre-increments
     * it, so the first command after a start carries 2.
     */
    private volatile static int commandSequence = 0;
    /**
     * Global switch read by every builder. When it is false the n key is omitted and the sequence
     * is not incremented, but getStartCmd still resets it to 1.
     */
    public static boolean sendCmdNum = true;

    /**
     * @param http          文档url
     * @param pid           白板在服务器中的id
     * @param page          白板页码
     * @param backgroundRGB 白板背景色
     * @param opt_code      操作代码
     * @param scale         缩放比例
     */
    private static String buildWhiteboardData(String http, int pid, int page, int backgroundRGB, int opt_code, float scale, float backScale) {
        // Produces http|pid|opt_code|matrix|color|page. The matrix is six comma-separated numbers
        // with scale in the first and fourth places. With a document url, the last matrix entry is
        // a vertical offset derived from backScale; without one it is 0.
        String whiteboardData = "";
        // The Android color int is converted by ColorUtils.android2Web before it is written into
        // the string.
        backgroundRGB = ColorUtils.android2Web(backgroundRGB);
        if (TextUtils.isEmpty(http)) {
            // With no url the string starts with an empty field. For example, pid 5, opt 0, scale
            // 1.0 and page 1 give |5|0|1.0,0,0,1.0,0,0|color|1.
            whiteboardData = "|" + pid + "|" + opt_code + "|" + scale + ",0,0," + scale + ",0,0" + "|" + backgroundRGB + "|" + page;
        } else {
            // Keeps the url up to and including its last slash, so a/b/doc.pdf becomes a/b/. With
            // no slash, lastIndexOf gives -1, the index becomes 0 and the prefix is empty.
            int lastRawIndex = http.lastIndexOf("/");

            lastRawIndex = lastRawIndex + 1;
            lastRawIndex = lastRawIndex > http.length() ? http.length() : lastRawIndex;
            http = http.substring(0, lastRawIndex);
            // The offset is -scale * backScale truncated toward zero. For example, scale 2.0 and
            // backScale 10.5 give (int) -21.0 = -21.
            whiteboardData = http + "|" + pid + "|" + opt_code + "|" + scale + ",0,0," + scale + ",0," + (int) (-scale * backScale) + "|" + backgroundRGB + "|" + page;
        }
        return whiteboardData;
    }

    /**
     * 获取清屏指令
     *
     * @param xid      用户id
     * @param pid      白板在服务器中的id
     * @param color    白板背景色
     * @param currTime 直播以来的时间
     * @param code     操作代码
     */
    public static String clearPPT(String xid, int pid, int color, float currTime, int code) {
        // Sent as a page-turn (SLIDER_GOTO_PAGE) command whose content loads page 1 of the board
        // with the given color and operation code. hd is always f here.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("st", "" + currTime);
            jsonObject.put("x", xid);
            jsonObject.put("t", CmdType.SLIDER_GOTO_PAGE);
            jsonObject.put("hd", "f");
            jsonObject.put("p", pid);
            jsonObject.put("c", loadWhiteBoard(pid, 1, color, code));
            if (sendCmdNum) {
                jsonObject.put("n", ++commandSequence);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * @param currTime 直播以来的时间
     */
    public static String clearPage(int pid, String xid, float currTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The content is empty, so the page-clean type and the board id p carry the whole
            // action.
            jsonObject.put("t", CmdType.OPT_CODE__PAGE_CLEAN);
            jsonObject.put("p", pid);
            jsonObject.put("c", "");
            jsonObject.put("st", "" + currTime);
            jsonObject.put("x", xid);
            if (sendCmdNum) {
                jsonObject.put("n", ++commandSequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * @param xid   用户id
     * @param time  直播以来的时间
     * @param isOpen 是否是开启摄像头
     */
    public static String getOpenOrCloseCameraCmd(String xid, float time, boolean isOpen) {
        // p is fixed at -1 and c is empty; only the t value differs between opening and closing.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("x", xid);//用户标识
            jsonObject.put("st", String.valueOf(time));//时间戳
            jsonObject.put("c", "");//内容
            jsonObject.put("p", -1);//页码
            if (isOpen) {
                jsonObject.put("t", CmdType.OPEN_CAMERA);//指令类型
            } else {
                jsonObject.put("t", CmdType.CLOSE_CAMERA);//指令类型
            }
            if (sendCmdNum) {
                jsonObject.put("n", ++commandSequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * 获取白板指令
     *
     * @param xid      用户id
     * @param pid      白板在服务器中的id
     * @param currTime 直播以来的时间
     * @param drawable CDrawable实例
     */
    public static String getOperateCmd(String xid, int pid, float currTime, CDrawable drawable) {
        String jsonData = null;
        // Builds nothing and returns null when drawable is null or its encode() yields null, so
        // callers must check for null before posting.
        String cmd = drawable != null ? drawable.encode() : null;

        if (cmd != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("x", xid);
                jsonObject.put("p", pid);
                jsonObject.put("c", cmd);
                jsonObject.put("st", "" + currTime);
                // The drawable's own type number is mapped through CmdType.getDrawType; for
                // example, 3 becomes DRAW_CIRCLE 16, and an unknown type gives 0.
                jsonObject.put("t", CmdType.getDrawType(drawable.getDrawType()));//指令内容预处理
                if (sendCmdNum) {
                    jsonObject.put("n", ++commandSequence);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonData = jsonObject.toString();
        }

        return jsonData;
    }

    /**
     * 获取开始指令
     *
     * @param xid 用户id
     * @param bid 主播id
     */
    public static String getStartCmd(String xid, int bid, String courseId, String courseName) {
        JSONObject jsonObject = new JSONObject();

        try {
            // st is the number 0 here, unlike the string time most other builders write.
            jsonObject.put("st", 0);
            jsonObject.put("x", xid);
            jsonObject.put("bid", bid);
            jsonObject.put("t", "start");
            jsonObject.put("course_id", courseId);
            jsonObject.put("c", courseName);
            // Starting a live restarts the sequence at 1 for this command, so the next builder
            // call yields 2. The reset happens even when sendCmdNum is false.
            commandSequence = 1;
            if (sendCmdNum) {
                jsonObject.put("n", commandSequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * @param xid         用户id
     * @param cameraName  摄像头名称
     * @param isStartPush 是否是开始推流指令
     */
    public static String getStartOrStopPushCameraStreamCmd(String xid, float time, String rtmpPullHost, String liveid, String cameraName, boolean isStartPush, int cameraWidth, int cameraHeight, int isOpenPPT) {
        JSONObject jsonObject = new JSONObject();
        try {
            // st is written as a float number here, not as a string.
            jsonObject.put("st", time);//时间戳
            jsonObject.put("x", xid);//用户标识
            if (isStartPush) {
                jsonObject.put("t", CmdType.START_CAMERA_VIDEO);//指令类型
                // The ppt flag (0 off, 1 on) is included only in the start command.
                jsonObject.put("ppt", isOpenPPT);//0关闭|1开启
            } else {
                jsonObject.put("t", CmdType.STOP_CAMERA_VIDEO);//指令类型
            }
            jsonObject.put("liveid", liveid);
            jsonObject.put("p", -1);
            // Content is host|camera|0|width|height; for example, host h, camera cam and 320x240
            // give h|cam|0|320|240.
            jsonObject.put("c", rtmpPullHost + "|" + cameraName + "|0" + "|" + cameraWidth + "|" + cameraHeight);
            if (sendCmdNum) {
                jsonObject.put("n", ++commandSequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 获取停止指令
     *
     * @param xid      用户id
     * @param bid      主播id
     * @param currTime 直播以来的时间
     */
    public static String getStopCmd(String xid, int bid, float currTime) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("st", "" + currTime);
            jsonObject.put("x", xid);
            jsonObject.put("bid", bid);
            jsonObject.put("t", "stop");
            if (sendCmdNum) {
                jsonObject.put("n", ++commandSequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * @param http          文档地址
     * @param pid           白板在服务器中的id
     * @param page          页码，服务端默认索引从1开始，请注意索引是从0还是从1开始，若不对无法翻页
     * @param backgroundRGB 背景色
     * @param currTime      直播以来的时间
     * @param scale         缩放比例
     * @param hdStatus      清晰度
     */
    public static String gotoPage(String http, int pid, int page, int backgroundRGB, float scale, boolean hdStatus, String xid, float currTime, float backScale) {
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty url, or one containing origin, falls back to loadWhiteBoard page 1 with
            // scale 1.0 and no offset, so page, scale and backScale are ignored in that case. hd
            // is t or f from hdStatus in both branches.
            if (TextUtils.isEmpty(http) || http.contains("origin")) {
                jsonObject.put("c", loadWhiteBoard(pid, 1, backgroundRGB, CmdType.OPT_CODE_LOAD_PAGE));
                if (hdStatus) {
                    jsonObject.put("hd", "t");
                } else {
                    jsonObject.put("hd", "f");
                }
            } else {
                // page + 1 turns the caller's zero-based index into the one-based page the server
                // expects, so page 0 is sent as 1.
                jsonObject.put("c", buildWhiteboardData(http, pid, page + 1, backgroundRGB, CmdType.OPT_CODE_LOAD_PAGE, scale, backScale));
                if (hdStatus) {
                    jsonObject.put("hd", "t");
                } else {
                    jsonObject.put("hd", "f");
                }
            }

            jsonObject.put("x", xid);
            jsonObject.put("p", pid);
            jsonObject.put("st", "" + currTime);
            jsonObject.put("t", CmdType.SLIDER_GOTO_PAGE);
            if (sendCmdNum) {
                jsonObject.put("n", ++commandSequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String gotoPage = jsonObject.toString();
        LogUtils.e("发送翻页指令", gotoPage);
        return gotoPage;
    }

    /**
     * @param pid           白板id
     * @param page          文档页码
     * @param backgroundRGB 背景颜色
     * @param opt_code      操作代码
     */
    public static String loadWhiteBoard(int pid, int page, int backgroundRGB, int opt_code) {
        // Passing no url, scale 1.0 and backScale 0 yields the empty-prefix form with a zero
        // offset.
        return buildWhiteboardData(null, pid, page, backgroundRGB, opt_code, 1.0f, 0.0f);
    }

    /**
     * @param http          地址
     * @param pid           白板id
     * @param textViewCount 带预加载的总页数
     * @param currTime      直播以来的时间
     */
    public static List<String> preLoadPage(String http, int pid, int textViewCount, float currTime) {
        List<String> jsonDatas = new ArrayList<>();
        // One JSONObject is reused across iterations. Each put overwrites the previous value, and
        // toString snapshots the object before it is added to the list.
        JSONObject jsonObject = new JSONObject();
        // With a document url the board id sent is pid + 1, both in p and inside the content;
        // without one, pid is used as given.
        if (!TextUtils.isEmpty(http)) {
            pid++;
        }

        // Builds one command per page from 1 to textViewCount, so zero or a negative count gives
        // an empty list.
        for (int i = 1; i <= textViewCount; i++) {
            // -1 is passed as the color and goes through android2Web like any other color. Scale
            // 1.0 and backScale 0 give an offset of 0.
            String whiteboardData = buildWhiteboardData(http, pid, i, -1, CmdType.OPT_CODE_PRELOAD_NEXT_PAGE, 1.0f, 0.0f);
            try {
                // x is always an empty string for preload commands.
                jsonObject.put("x", "");
                jsonObject.put("p", pid);
                jsonObject.put("c", whiteboardData);
                jsonObject.put("st", "" + currTime);
                jsonObject.put("t", CmdType.SLIDER_PRELOAD_PAGE);
                if (sendCmdNum) {
                    jsonObject.put("n", ++commandSequence);
                }
                LogUtils.i("预加载第" + pid + "页，第" + i + "条指令", jsonObject.toString());
                jsonDatas.add(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSONException the loop stops and the commands built so far are returned.
                break;
            }
        }

        return jsonDatas;
    }
}
