/*
 * Exercises the teacher side of the room over socket.io, using the SocketManager singleton and the
 * chat, Q&A, member and award presenters, against a PlatformServer started for each test. setUp,
 * like the push tests but with no camera, logs teacher 1001 in and enters course 5001 with Rx work
 * running inline. connectTeacher builds the url list from the logged-in user's websocket field and
 * connects the singleton; connectStudent opens a separate socket.io client with a token for
 * student 2001 and queues the events it receives into studentGot. Tests then emit from one side
 * and wait, via a looper-idling await, for the other side's lists to change; tearDown destroys the
 * singleton because it outlives each test.
 */
package com.zalrerex.cloudlivepublish;

import android.app.Application;
import android.os.Looper;

import com.zalrerex.cloudlivepublish.interfaces.Callback;
import com.zalrerex.cloudlivepublish.interfaces.IChat;
import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.interfaces.IMember;
import com.zalrerex.cloudlivepublish.interfaces.IQA;
import com.zalrerex.cloudlivepublish.interfaces.OnSocketConnectListener;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.ChatBean;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.MemberInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.QABean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.ChatPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.CoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.MemberCommendSendManager;
import com.zalrerex.cloudlivepublish.presenter.MemberPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.QAPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.SocketManager;
import com.zalrerex.cloudlivepublish.presenter.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher module's socket, chat, Q&A and member jobs, through the classes it calls, after the
 * teacher logged in and entered course 5001; a raw socket.io client plays student 2001.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherRoomTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    /**
     * The singleton persists across tests, so tearDown destroys it to clear its urls, listeners
     * and connection.
     */
    private final SocketManager socket = SocketManager.getInstance();
    /**
     * Null unless connectStudent ran.
     */
    private Socket student;
    /** What the callbacks heard, in order. */
    private final List<String> heard = new ArrayList<>();
    /** What the student's client got: "event msg". */
    private final BlockingQueue<String> studentGot = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        CloudLiveSdkIniter.init(app);
        UserManager.getInstance().login(app, "1001", "teach123", new ILogin.LoginCallback() {
            public void onLoginFail(int code, String msg) {
            }

            public void onLoginSuccess(UserBean user) {
            }
        });
        // As checkAllowedToLive does: the course with that id, then its check and entry.
        ICourse.CoursePresenter courses = new CoursePresenterImpl();
        courses.loadCourses(new ICourse.LoadCoursesCallback() {
            public void onLoadCoursesSuccess(List<CourseBean> list) {
                for (CourseBean course : list) {
                    if (course.courseId.equals("5001")) {
                        courses.checkAllowedToLive(course, new ICourse.CheckAllowToLiveCallback() {
                            public void onAllowedToLive(CourseBean bean) {
                            }

                            public void onNotAllowedToLive(int code, String msg) {
                            }
                        });
                    }
                }
            }

            public void onNoCourseData() {
            }
        });
    }

    @After
    public void tearDown() {
        socket.destroy();
        if (student != null) {
            student.disconnect();
        }
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /** The live presenters' socket init from the entered course, then socketConnect. */
    private void connectTeacher() throws Exception {
        // The user's websocket field is a JSON array string of urls; they are kept in order, as
        // the manager tries them in turn.
        UserBean user = DataRepository.getUser();
        JSONArray websocket = new JSONArray(user.websocket);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < websocket.length(); i++) {
            urls.add(websocket.optString(i));
        }
        socket.init(urls, user.accessToken);
        // Four resets allowed before the manager gives up.
        socket.setMaxResetCount(4);
        socket.conntect();
        await(socket::connected);
    }

    private void connectStudent() throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of a cached one.
        options.forceNew = true;
        // over a websocket alone: its disconnect reaches the server at once, and a packet sent while polling moves to a
        // websocket can be lost
        options.transports = new String[]{"websocket"};
        // A token for user 2001 in role "user", bound to course 5001.
        options.query = "token=" + server.state.issueToken("2001", "user", "5001");
        student = IO.socket(server.socketUrl(), options);
        for (String event : new String[]{"chat:send", "question:reply", "notice:send"}) {
            student.on(event, args -> {
                // Takes args.msg, falling back to args.content when msg is absent, so each queued
                // entry reads "event text".
                JSONObject data = ((JSONObject) args[0]).optJSONObject("args");
                studentGot.add(event + " " + data.optString("msg", data.optString("content")));
            });
        }
        student.connect();
        await(student::connected);
    }

    /** Runs the main looper until the condition holds, at most 5 s. */
    private static void await(BooleanSupplier condition) {
        // 250 rounds of 20 ms sleep give about 5 s; the final assert checks once more, so a
        // condition met during the last round still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitHeard(String line) {
        await(() -> heard.contains(line));
    }

    /** Hears the states as setSocketConnectListener numbers them. */
    private void listenToStates() {
        // Each state is recorded as its number: 1 connect begun, 2 reconnecting, 3 connected, 4
        // connect failed, 5 reconnect failed.
        socket.addOnConnectionListener(new OnSocketConnectListener() {
            public void onConnect() {
                heard.add("1");
            }

            public void onReconnecting() {
                heard.add("2");
            }

            public void onReconnectFailed() {
                heard.add("5");
            }

            public void onConnectFailed() {
                heard.add("4");
            }

            public void onConnectSuccess() {
                heard.add("3");
            }
        });
    }

    @Test
    public void socketConnectsForTheListenerAndDisconnects() throws Exception {
        listenToStates();
        assertFalse(socket.connected());
        connectTeacher();
        awaitHeard("3");
        // A clean connect reports only begun then connected.
        assertEquals("[1, 3]", heard.toString());
        socket.disConnect();
        await(() -> !socket.connected());
    }

    @Test
    public void aRefusedUrlIsRetriedThenTheNextOneIsTakenAndNoneLeftFails() throws Exception {
        String refused;
        // The probe socket is closed again before use, leaving a free port where nothing listens,
        // so connects are refused.
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            refused = "http://127.0.0.1:" + probe.getLocalPort();
        }
        listenToStates();
        socket.init(Collections.singletonList(refused), DataRepository.getUser().accessToken);
        // One reset: [1, 4, 2, 4, 5] is begin, refused, one retry, refused again, give up.
        socket.setMaxResetCount(1);
        socket.conntect();
        awaitHeard("5");
        assertEquals("[1, 4, 2, 4, 5]", heard.toString());

        heard.clear();
        // Refused url first, server second: after the one retry on the first url fails, the
        // manager moves to the next url with another 2 and connects.
        socket.init(Arrays.asList(refused, server.socketUrl()), DataRepository.getUser().accessToken);
        socket.setMaxResetCount(1);
        socket.conntect();
        awaitHeard("3");
        assertEquals("[1, 4, 2, 4, 2, 3]", heard.toString());
    }

    @Test
    public void emittedCommandReachesTheRoomAndItsListenerUntilCancelled() throws Throwable {
        List<String> got = new CopyOnWriteArrayList<>();
        List<String> all = new CopyOnWriteArrayList<>();
        Emitter.Listener listener = args -> got.add(((JSONObject) args[0]).optJSONObject("args").optString("content"));
        // Registered before init, as a presenter made before the live manager does.
        socket.on("notice:send", listener);
        socket.on("notice:send", args -> all.add(((JSONObject) args[0]).optJSONObject("args").optString("content")));
        connectTeacher();
        connectStudent();
        // The notice reaches the student and also comes back to the teacher's own listeners.
        socket.emit("notice:send", new JSONObject().put("content", "Page 3"));
        assertEquals("notice:send Page 3", studentGot.poll(5, TimeUnit.SECONDS));
        await(() -> got.contains("Page 3"));

        // cancleSocketEmitListener with the cmd, then with none.
        socket.off("notice:send", listener);
        socket.emit("notice:send", new JSONObject().put("content", "Page 4"));
        await(() -> all.contains("Page 4"));
        socket.on("notice:send", listener);
        // Removing all listeners stops local delivery, yet the emit still reaches the student.
        socket.off();
        socket.emit("notice:send", new JSONObject().put("content", "Page 5"));
        assertEquals("notice:send Page 4", studentGot.poll(5, TimeUnit.SECONDS));
        assertEquals("notice:send Page 5", studentGot.poll(5, TimeUnit.SECONDS));
        // A short wait so a late Page 5 delivery would show up in the lists before their contents
        // are checked.
        Thread.sleep(200);
        assertEquals("[Page 3]", got.toString());
        assertEquals("[Page 3, Page 4]", all.toString());
    }

    @Test
    public void chatLinesAndFlowersOfTheRoomFillTheChatList() throws Throwable {
        IChat.ChatPresenter chat = new ChatPresenterImpl();
        List<String> lines = new ArrayList<>();
        chat.setUpdateChatListener((list, newNum) -> {
            lines.clear();
            for (ChatBean bean : list) {
                lines.add(bean.xid + " " + bean.msg + " " + bean.avatar.replaceAll(".*/", ""));
            }
        });
        IChat.SendMessageCallback callback = new IChat.SendMessageCallback() {
            public void onSendMessageSuccess() {
                heard.add("sent");
            }

            public void sendMessageFail(int code, String msg) {
                heard.add("fail " + code);
            }
        };
        // Before connecting, sending fails at once with -10003.
        chat.sendMessage("Good morning", callback);
        assertEquals("[fail -10003]", heard.toString());
        heard.clear();
        connectTeacher();
        connectStudent();
        chat.sendMessage("Good morning", callback);
        awaitHeard("sent");
        assertEquals("chat:send Good morning", studentGot.poll(5, TimeUnit.SECONDS));

        student.emit("chat:send", new JSONObject().put("msg", "Hello teacher"));
        student.emit("flower:send", new JSONObject());
        await(() -> lines.size() == 3);
        // Avatars are cut to their file name; the student's flower arrives as a chat line with a
        // fixed text.
        assertEquals("[1001 Good morning spadmin.png, 2001 Hello teacher user.png, 2001 送给老师:[fl] user.png]", lines.toString());

        // An empty message fails at once with -10001, second in heard after "sent".
        chat.sendMessage("", callback);
        assertEquals("fail -10001", heard.get(1));
        // The server disables chat for 1001, so the next send fails with code 1.
        socket.emit("chat:disable", "1001");
        chat.sendMessage("Still here?", callback);
        awaitHeard("fail 1");
    }

    @Test
    public void aChatOrFlowerItemThatDoesNotParseAddsNoLine() throws Throwable {
        ChatPresenterImpl chat = new ChatPresenterImpl();
        List<String> lines = new ArrayList<>();
        chat.setUpdateChatListener((list, newNum) -> {
            lines.clear();
            for (ChatBean bean : list) {
                lines.add(bean.xid + " " + bean.msg);
            }
        });
        // Both private listeners get the same two items; the one whose xid is a name instead of a
        // number must add no line.
        for (String name : new String[]{"chatSendListener", "flowerSendListener"}) {
            java.lang.reflect.Field field = ChatPresenterImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Emitter.Listener) field.get(chat)).call(
                    new JSONObject("{args:{xid:2001,msg:'Hi',amount:1,chat:1}}"),
                    new JSONObject("{args:{xid:'Wang',msg:'Hi',amount:1,chat:1}}"));
        }
        // The list update is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2001 Hi, 2001 送给老师:[fl]]", lines.toString());
    }

    @Test
    public void aDestroyedSocketManagerIgnoresTheResetCount() {
        socket.destroy();
        // After destroy, setting the reset count must not start a connection.
        socket.setMaxResetCount(4);
        assertFalse(socket.connected());
    }

    @Test
    public void questionsReachTheQAListAndTheAnswerReachesTheStudent() throws Exception {
        // Made with a null argument.
        IQA.QAPresenter qa = new QAPresenterImpl(null);
        List<String> list = new ArrayList<>();
        IQA.UpdateQAListener listener = (qaList, newNum) -> {
            list.clear();
            for (QABean bean : qaList) {
                list.add(bean.id + " " + bean.replyId + " " + bean.xid + " " + bean.msg);
            }
        };
        qa.setUpdateQAListener(listener);
        IQA.SendMessageCallback callback = new IQA.SendMessageCallback() {
            public void onSendMessageSuccess() {
                heard.add("sent");
            }

            public void onSendMessageFail(int code, String msg) {
                heard.add("fail " + code + " " + msg);
            }
        };
        connectTeacher();
        connectStudent();
        student.emit("question:ask", "What is x?");
        // The student's question arrives as item 1 with replyId 0.
        await(() -> list.size() == 1);
        qa.sendMessage("x is 2", "1", callback);
        awaitHeard("sent");
        assertEquals("question:reply x is 2", studentGot.poll(5, TimeUnit.SECONDS));
        await(() -> list.size() == 2);
        // The answer becomes item 2 with replyId 1, the question it answers.
        assertEquals("[1 0 2001 What is x?, 2 1 1001 x is 2]", list.toString());
        // Answering id 9, which no question has, fails with code 1 and the server's message.
        qa.sendMessage("no such", "9", callback);
        awaitHeard("fail 1 no question 9");

        // liveOffEvent, then liveOnEvent on the kept presenter.
        qa.destroy();
        student.emit("question:ask", "And y?");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.size());
        // Setting the listener again hooks the presenter back on, and its list starts afresh with
        // only the next question, id 4.
        qa.setUpdateQAListener(listener);
        student.emit("question:ask", "And z?");
        await(() -> list.toString().equals("[4 0 2001 And z?]"));
    }

    @Test
    public void studentJoiningAndLeavingChangesTheMemberCountAndList() throws Exception {
        IMember.MemberPresenter members = new MemberPresenterImpl();
        members.setUpdateMemberListener(new IMember.UpdateMemberListener() {
            public void onUpdateMemberNum(int total) {
                heard.add("total " + total);
            }

            public void onUpdateMemberList(List<MemberInfoBean> list) {
                heard.add("list " + uids(list));
            }
        });
        connectTeacher();
        connectStudent();
        // The total counts teacher and student, while the pushed list holds the student alone.
        awaitHeard("total 2");
        awaitHeard("list [2001 user]");

        // Fetching from a second presenter returns both members, teacher included.
        new MemberPresenterImpl().getMemberList(new IMember.GetMemberListCallback() {
            public void success(List<MemberInfoBean> list) {
                heard.add("members " + uids(list));
            }

            public void fail(String msg) {
                heard.add("fail " + msg);
            }
        });
        awaitHeard("members [1001 spadmin, 2001 user]");

        heard.clear();
        student.disconnect();
        // The student's disconnect drops the total to 1 and empties the list.
        awaitHeard("total 1");
        awaitHeard("list []");
    }

    @Test
    public void anAwardGoesToAStudentOfTheEnteredCourseOnly() {
        Callback<Object> callback = new Callback<Object>() {
            public void onSuccess(Object msg) {
                heard.add("ok " + msg);
            }

            public void onFail(int code, String msg) {
                heard.add("fail " + msg);
            }
        };
        MemberCommendSendManager.getInstance().sendAward("2001", 2, 1, callback);
        // 3001 is not a member of course 5001, so this award fails.
        MemberCommendSendManager.getInstance().sendAward("3001", 2, 1, callback);
        assertEquals("[ok awarded 2 to 2001, fail not a member of the course]", heard.toString());
        // Only the award to 2001 was stored.
        assertEquals(1, server.state.array("awards").size());
    }

    private static String uids(List<MemberInfoBean> list) {
        List<String> uids = new ArrayList<>();
        for (MemberInfoBean member : list) {
            uids.add(member.uid + " " + member.role);
        }
        // Sorted so the check does not depend on the order members come back in.
        Collections.sort(uids);
        return uids.toString();
    }
}
