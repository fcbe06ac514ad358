/*
 * Drives the teacher module's document flows against a new PlatformServer for each test. setUp
 * logs in, loads the courses, runs checkAllowedToLive on the first one, and registers an observer
 * that appends "name status progress" to heard for each upload update. The io, single and
 * main-thread Rx schedulers run on the trampoline, but some work still lands on other threads or
 * on delayed main-looper posts. So await polls a condition while idling the looper, and convert
 * also moves the looper clock 5 s ahead per step so that timed polling can fire. Tests write files
 * under shared storage, then scan, upload, convert, list, download or import them, and check the
 * status sequence heard for each file together with the server's stored state.
 */
package com.zalrerex.cloudlivepublish;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.interfaces.IDocument;
import com.zalrerex.cloudlivepublish.interfaces.IFileTransfer;
import com.zalrerex.cloudlivepublish.interfaces.IImportDoc;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.interfaces.IScanFiles;
import com.zalrerex.cloudlivepublish.interfaces.IUploadDoc;
import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.model.DocumentModel;
import com.zalrerex.cloudlivepublish.model.FileTransfer;
import com.zalrerex.cloudlivepublish.model.ImportDocMode;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.DevicePictureBucket;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.PicturesBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadDocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.CoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.DocumentPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.FileTransferPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.ScanFilesPreseneterImpl;
import com.zalrerex.cloudlivepublish.presenter.UploadDocPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher module's document jobs through the classes it calls, after the teacher logged in and
 * entered course 5001: the local scan, upload and conversion with their progress, the course's
 * documents and their pages, device pictures, image upload and import.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherDocumentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    /** What the upload observers heard: "name status progress". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // The single scheduler is also trampolined here, unlike the account tests, so work
        // scheduled there runs inline as well.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        CloudLiveSdkIniter.init(app);
        // The login outcome is not checked here; a failed login would show up only in later
        // assertions.
        UserManager.getInstance().login(app, "1001", "teach123", new ILogin.LoginCallback() {
            public void onLoginFail(int code, String msg) {
            }

            public void onLoginSuccess(UserBean user) {
            }
        });
        // As checkAllowedToLive does: the course with that id, then its check and entry.
        ICourse.CoursePresenter courses = new CoursePresenterImpl();
        // Loads the courses and enters the first one inside the success callback, so tests start
        // with the seeded course 5001 checked and entered.
        courses.loadCourses(new ICourse.LoadCoursesCallback() {
            public void onLoadCoursesSuccess(List<CourseBean> list) {
                courses.checkAllowedToLive(list.get(0), new ICourse.CheckAllowToLiveCallback() {
                    public void onAllowedToLive(CourseBean bean) {
                    }

                    public void onNotAllowedToLive(int code, String msg) {
                    }
                });
            }

            public void onNoCourseData() {
            }
        });
        // As processProgress does.
        new UploadDocPresenterImpl().addObserver(doc -> heard.add(new File(doc.getPath()).getName() + " " + doc.getStatus() + " " + doc.getProgress()));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    private static void await(BooleanSupplier condition) {
        // Up to 250 rounds of idle and 20 ms sleep, about 5 s. Idling comes first, so work already
        // posted runs before any waiting.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // Checks once more after the loop, so a condition that never held fails the test here and
        // not in a later, less clear assertion.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the server convert while the manager polls every 5 s, until the condition holds. */
    private static void convert(BooleanSupplier condition) {
        // Up to 100 steps, each 100 ms of real time for server threads plus 5 s of looper time, so
        // about 10 s real and 500 s virtual at most.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wraps the checked exception so sleep can be called from inside BooleanSupplier
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** A file of the size under the shared storage. */
    private static File write(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte depends on its position and on the path's hash, so files at different
            // paths differ in content while a copy of a file keeps identical bytes; the cast keeps
            // the low 8 bits.
            content[i] = (byte) (i * 31 + path.hashCode());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** scanLocalFile, then getScanDocList once the scan completed. */
    private List<LocalDocInfoBean> scan() {
        IScanFiles.ScanFilesPresenter scanner = new ScanFilesPreseneterImpl();
        List<String> complete = new ArrayList<>();
        // The listener only marks completion; its file lists are ignored.
        scanner.setOnScanDocListener(new IScanFiles.OnScanFileCallback() {
            public void onScanning(ArrayList<LocalDocInfoBean> files) {
            }

            public void onScanComplete(ArrayList<LocalDocInfoBean> files) {
                complete.add("done");
            }

            public void onScanFileError(int code, String permission) {
            }
        });
        scanner.doScanLocalDoc();
        await(() -> !complete.isEmpty());
        // The list is read from a new presenter, so getScanDocList must return results held
        // outside the instance that scanned.
        return new ScanFilesPreseneterImpl().getScanDocList();
    }

    private static LocalDocInfoBean named(List<LocalDocInfoBean> docs, String name) {
        for (LocalDocInfoBean doc : docs) {
            // Matching on "/" plus the name keeps "a.pptx" from matching a path ending in
            // "ba.pptx".
            if (doc.getPath().endsWith("/" + name)) {
                return doc;
            }
        }
        // Fails with the name sought and the number of documents scanned.
        throw new AssertionError(name + " not in " + docs.size() + " docs");
    }

    private List<String> documentIds() {
        List<List<DocDataBean>> got = new ArrayList<>();
        // Only the first delivered list is used, and its ids are kept in the order given.
        new DocumentPresenterImpl(app).getDocumentList(got::add);
        await(() -> !got.isEmpty());
        List<String> ids = new ArrayList<>();
        for (DocDataBean doc : got.get(0)) {
            ids.add(doc.id);
        }
        return ids;
    }

    private List<String> heardOf(String name) {
        List<String> of = new ArrayList<>();
        for (String line : heard) {
            if (line.startsWith(name + " ")) {
                // Strips "name " and leaves "status progress", so "lesson.pptx 4 100" becomes "4
                // 100".
                of.add(line.substring(name.length() + 1));
            }
        }
        return of;
    }

    @Test
    public void scanFindsOfficeDocumentsAndSkipsOtherFiles() throws Exception {
        write("Documents/lesson.pptx", 100);
        write("Download/notes.PDF", 100);
        // The mp3 file and the file in the dot-prefixed folder are expected to be left out; the
        // uppercase .PDF extension is expected to be found.
        write("Download/song.mp3", 100);
        write(".hidden/secret.docx", 100);
        List<String> names = new ArrayList<>();
        for (LocalDocInfoBean doc : scan()) {
            names.add(doc.getIndex() + " " + new File(doc.getPath()).getName() + " " + doc.getStatus());
        }
        // Each entry begins with the document's index, which varies, so the check uses endsWith
        // after sorting and expects status 1 for both.
        names.sort(String::compareTo);
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.get(0).endsWith(" lesson.pptx 1") && names.get(1).endsWith(" notes.PDF 1"));
    }

    @Test
    public void uploadReportsUploadingConvertingAndConvertedThenTheCourseListsItWithItsPages() throws Exception {
        // 100 × 1024 = 102,400 bytes, enough for the upload to report progress between 0 and 100.
        write("Documents/lesson.pptx", 100 * 1024);
        LocalDocInfoBean doc = named(scan(), "lesson.pptx");
        new UploadDocPresenterImpl().startUploadAndCover(doc);
        convert(() -> doc.getStatus() == 8);

        List<String> states = heardOf("lesson.pptx");
        assertEquals("4 0", states.get(0));
        int last = -1;
        int status = 4;
        // Allows only the changes 4 to 7 and 7 to 8. Within one status, progress must rise
        // strictly, except that a repeated 0 is allowed under 7; for example "7 0, 7 0" passes but
        // "4 50, 4 50" fails.
        for (String state : states) {
            String[] parts = state.split(" ");
            int s = Integer.parseInt(parts[0]);
            int progress = Integer.parseInt(parts[1]);
            if (s != status) {
                assertEquals(states.toString(), status == 4 ? 7 : 8, s);
                status = s;
                last = -1;
            }
            assertTrue(states.toString(), progress > last || (s == 7 && progress == 0));
            last = progress;
        }
        assertTrue(states.toString(), states.contains("4 100") && states.contains("7 0") && states.get(states.size() - 1).equals("8 100"));
        // At least one intermediate conversion progress must be heard, so conversion is reported
        // in steps and not only at its end.
        assertTrue(states.toString(), states.contains("7 25") || states.contains("7 50") || states.contains("7 75"));

        // getDocumentListOfCourse, then insertDocument's load, then the pages.
        assertEquals("[7001, " + doc.getDocRemoteId() + "]", documentIds().toString());
        DocDataBean bean = new DocDataBean();
        bean.id = doc.getDocRemoteId();
        List<DocDetailBean> detail = new ArrayList<>();
        new DocumentPresenterImpl(app).loadDocument(bean, new IDocument.LoadDocumentDetailCallback() {
            public void onLoadDocumentDetailSuccess(DocDetailBean d) {
                detail.add(d);
            }

            public void onLoadDocumentDetailFail(int code, String msg) {
            }
        });
        await(() -> !detail.isEmpty());
        // The server split the document into four pages, and the fourth page's title is the file
        // name followed by 4.
        assertEquals(4, detail.get(0).pictures.size());
        assertEquals("lesson.pptx 4", detail.get(0).pictures.get(3).title);
    }

    @Test
    public void cancelUploadStopsAQueuedDocumentForGood() throws Exception {
        write("Documents/a.pptx", 40 * 1024);
        write("Documents/b.docx", 40 * 1024);
        List<LocalDocInfoBean> docs = scan();
        IUploadDoc.UploadDocPresenter uploads = new UploadDocPresenterImpl();
        LocalDocInfoBean a = named(docs, "a.pptx");
        LocalDocInfoBean b = named(docs, "b.docx");
        uploads.startUploadAndCover(a);
        uploads.startUploadAndCover(b);
        // Right after both starts, b has status 3 while a is still being handled.
        assertEquals(3, b.getStatus());
        // Stopped through yet another presenter instance, so the stop must reach upload state
        // shared between instances.
        new UploadDocPresenterImpl().stopUploadOrCover(b);
        convert(() -> a.getStatus() == 8);
        // Another 30 s of looper time, so that any late work for b would show up in heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        // b is heard only at status 3 and then 2, both with progress 0; it never moves on.
        assertEquals("[3 0, 2 0]", heardOf("b.docx").toString());
        // Only a reaches the server's document list after the seed.
        assertEquals("[7001, " + a.getDocRemoteId() + "]", documentIds().toString());
    }

    @Test
    public void stopAllStopsAConversion() throws Exception {
        write("Documents/long.ppt", 400 * 1024);
        LocalDocInfoBean doc = named(scan(), "long.ppt");
        new UploadDocPresenterImpl().startUploadAndCover(doc);
        // Waits until the document reports progress above 0 before stopping everything.
        convert(() -> doc.getProgress() > 0);
        new UploadDocPresenterImpl().stopAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The last update heard right after stopAll, compared after the waits below.
        String stopped = heard.get(heard.size() - 1);
        // 3 s of real time and 30 s of looper time give any running poll the chance to post a
        // later update; the last line must stay unchanged.
        sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals("long.ppt 2 0", stopped);
        assertEquals(stopped, heard.get(heard.size() - 1));
    }

    /** MediaStore's images: rows of path, id, album id and album name. */
    public static class Images extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/dcim/1.jpg", 1, 10, null, "Camera", "/dcim/1.jpg"});
            cursor.addRow(new Object[]{"/shots/2.png", 2, 20, null, "Screenshots", "/shots/2.png"});
            cursor.addRow(new Object[]{"/dcim/3.jpg", 3, 10, null, "Camera", "/dcim/3.jpg"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only query answers; insert, delete and update change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pictureBucketsGroupTheDevicesPicturesByAlbum() {
        // Registered under MediaStore's authority, so resolver queries there reach the Images
        // provider above.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Images());
        List<List<DevicePictureBucket>> got = new ArrayList<>();
        new DocumentPresenterImpl(app).getPictureBucketList(got::add);
        await(() -> !got.isEmpty());
        List<String> buckets = new ArrayList<>();
        for (DevicePictureBucket bucket : got.get(0)) {
            buckets.add(bucket.id + " " + bucket.bucketName + " " + bucket.picList);
        }
        buckets.sort(String::compareTo);
        // Buckets are keyed by album id, with pictures kept in row order: album 10 holds 1.jpg and
        // 3.jpg, and album 20 holds 2.png.
        assertEquals("[10 Camera [/dcim/1.jpg, /dcim/3.jpg], 20 Screenshots [/shots/2.png]]", buckets.toString());
    }

    @Test
    public void loadDocResDownloadsTheDocumentsPageImages() throws Exception {
        DocDataBean seed = new DocDataBean();
        seed.id = "7001";
        List<Object> got = new ArrayList<>();
        new DocumentPresenterImpl(app).loadDocument(seed, new IDocument.LoadDocumentDetailCallback() {
            public void onLoadDocumentDetailSuccess(DocDetailBean detail) {
                // The download starts only once the detail has loaded, so a detail failure ends up
                // in got as "code msg" and the cast below fails.
                new FileTransferPresenterImpl().loadDocRes(detail, new IFileTransfer.LoadDocDataCallback() {
                    public void onLoadDocProgress(int progress) {
                    }

                    public void onLoadDocFail(String msg) {
                        got.add(msg);
                    }

                    public void onLoadDocSuccess(List<String> filePaths) {
                        got.add(filePaths);
                    }
                });
            }

            public void onLoadDocumentDetailFail(int code, String msg) {
                got.add(code + " " + msg);
            }
        });
        await(() -> !got.isEmpty());
        List<?> paths = (List<?>) got.get(0);
        // The seeded document has three page images, each decoding to 320 pixels wide.
        assertEquals(3, paths.size());
        for (Object path : paths) {
            Bitmap page = android.graphics.BitmapFactory.decodeFile((String) path);
            assertEquals(path + "", 320, page.getWidth());
        }
        // The third page's file is named 3_1.jpg and stored under doc/7001.
        assertTrue(((String) paths.get(2)).endsWith("/doc/7001/3_1.jpg"));
    }

    @Test
    public void aPageWithoutPicturesOrThumbnailsKeepsTheOtherPages() {
        // The first page has an empty thumbnail list and no urls at all; the second has a single
        // URL.
        PicturesBean empty = new PicturesBean();
        empty.thumbnailUrls = new ArrayList<>();
        PicturesBean page = new PicturesBean();
        page.urls = java.util.Collections.singletonList(server.httpUrl() + "/docs.com/doc/7001/1_1.jpg");
        DocDetailBean detail = new DocDetailBean();
        detail.pictures = java.util.Arrays.asList(empty, page);
        // getPageList still counts both pages, the empty one included.
        assertEquals(2, FileCache.getPageList(detail).size());

        List<Object> got = new ArrayList<>();
        new FileTransfer().downloadFiles(detail.pictures, new FileTransfer.DownloadCallback() {
            public void onDowloadProgress(int i) {
            }

            public void onDownloadComplete(List<String> filePaths) {
                got.add(filePaths);
            }

            public void onDownloadFail(String msg) {
                got.add(msg);
            }
        });
        await(() -> !got.isEmpty());
        // The download delivers one path, for the only page that has a URL, without failing on the
        // empty page.
        assertEquals(1, ((List<?>) got.get(0)).size());
    }

    @Test
    public void documentRequestsAnsweredWithAnHttpErrorFail() {
        // Points the API base at the server's /gone/ path, which this test expects to be answered
        // with an HTTP error.
        System.setProperty("zalrerex.api.url", server.httpUrl() + "/gone/");
        List<String> got = new ArrayList<>();
        DocumentModel model = new DocumentModel();
        model.loadDocument("7001", new DocumentModel.LoadDocumentCallback() {
            public void onDataLoaded(DocDetailBean docData) {
                got.add("detail loaded");
            }

            public void onDataLoadFail(int code, String message) {
                got.add("detail " + code);
            }
        });
        // Waits for the detail answer before starting the list request, so the two results land in
        // a fixed order.
        await(() -> got.size() == 1);
        model.loadOfficeDocumentList("5001", new DocumentModel.LoadDocumentListCallback() {
            public void onDataLoaded(List<DocDataBean> list) {
                got.add("list loaded");
            }

            public void onDataLoadFail(int code, String message) {
                got.add("list " + code);
            }

            public void onDataNotAvailable() {
                got.add("list empty");
            }
        });
        await(() -> got.size() == 2);
        // Both requests report the same code, and the list request calls neither onDataLoaded nor
        // onDataNotAvailable.
        assertEquals("[detail -10002, list -10002]", got.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadImagesStoresShrunkImagesAndKeepsThemInTheCache() throws Exception {
        File photo = new File(app.getCacheDir(), "board.png");
        // A solid 1600 × 900 image, so any pixel of the stored copy shows whether the colour
        // survived.
        Bitmap big = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<List<UploadDocDataBean>> got = new ArrayList<>();
        new FileTransferPresenterImpl().uploadImages(java.util.Collections.singletonList(photo.getPath()), new IFileTransfer.UpdateImageCallback() {
            public void onUploadImageProgress(int progress) {
            }

            public void onUploadImageFail(String msg) {
            }

            public void onUploadImageSuccess(List<UploadDocDataBean> images) {
                got.add(images);
            }
        });
        await(() -> !got.isEmpty());
        UploadDocDataBean image = got.get(0).get(0);
        // The stored image is read back from the local cache file kept under its origin.
        File cached = com.zalrerex.cloudlivepublish.configs.VODConfig.getLocalCacheFile(image.origin);
        Bitmap stored;
        try (java.io.InputStream in = new java.io.FileInputStream(cached)) {
            stored = android.graphics.BitmapFactory.decodeStream(in);
        }
        // Both sides are halved, 1600 × 900 to 800 × 450, keeping the 16:9 shape.
        assertEquals(800, stored.getWidth());
        assertEquals(450, stored.getHeight());
        assertEquals(0xff336699, stored.getPixel(10, 10));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadImagesKeepsImagesOfTheSameNameApartAndReportsAFailure() throws Exception {
        List<String> photos = new ArrayList<>();
        for (int color : new int[]{0xff336699, 0xff993366}) {
            // Both files are named board.png but sit in folders named after their colours,
            // "ff336699" and "ff993366".
            File photo = new File(app.getCacheDir(), Integer.toHexString(color) + "/board.png");
            photo.getParentFile().mkdirs();
            Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            photos.add(photo.getPath());
        }
        List<Object> got = new ArrayList<>();
        IFileTransfer.UpdateImageCallback callback = new IFileTransfer.UpdateImageCallback() {
            public void onUploadImageProgress(int progress) {
            }

            public void onUploadImageFail(String msg) {
                got.add("fail");
            }

            public void onUploadImageSuccess(List<UploadDocDataBean> images) {
                got.add(images);
            }
        };
        new FileTransferPresenterImpl().uploadImages(photos, callback);
        await(() -> !got.isEmpty());
        List<?> images = (List<?>) got.get(0);
        assertEquals(2, images.size());
        // Two images with the same file name must still get different origins.
        assertTrue(!((UploadDocDataBean) images.get(0)).origin.equals(((UploadDocDataBean) images.get(1)).origin));

        got.clear();
        // A list holding a single null path must end in onUploadImageFail.
        new FileTransferPresenterImpl().uploadImages(java.util.Collections.singletonList(null), callback);
        await(() -> !got.isEmpty());
        assertEquals("[fail]", got.toString());
    }

    private List<String> importDoc(File file) {
        return importDoc(new ImportDocMode(), file);
    }

    private List<String> importDoc(ImportDocMode model, File file) {
        List<String> got = new ArrayList<>();
        model.importDoc(file.getPath(), new IImportDoc.ImportDocCallback() {
            public void onImportProgress(int progress) {
            }

            public void onImportSuccess() {
                got.add("success");
            }

            public void onImportFail() {
                got.add("fail");
            }
        });
        // Waits with convert, since an import finishes only after the server's conversion, which
        // needs the looper clock moved ahead.
        convert(() -> !got.isEmpty());
        return got;
    }

    @Test
    public void importDocSucceedsOnceTheServerConvertedThePdfsPages() throws Exception {
        File pdf = write("Download/two.pdf", 0);
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // The body holds one Pages object and two Page objects, one written without a space
            // after Type; the server must count both, giving 2 pages.
            out.write("%PDF-1.4 1 0 obj<</Type /Pages>> 2 0 obj<</Type /Page>> 3 0 obj<</Type/Page>>".getBytes("ISO-8859-1"));
        }
        assertEquals("[success]", importDoc(pdf).toString());
        assertEquals(2, server.state.find("documents", "title", "two.pdf").get("pages").getAsInt());
    }

    @Test
    public void importDocFailsWhenTheDocumentHasNoPages() throws Exception {
        // Ten bytes of non-PDF content must end in onImportFail.
        assertEquals("[fail]", importDoc(write("Download/empty.pdf", 10)).toString());
        // Only this file was written in this test, so heard holds its full sequence: 4 from 0 to
        // 100, 7 at 0, then 9 at 0.
        assertEquals("[empty.pdf 4 0, empty.pdf 4 100, empty.pdf 7 0, empty.pdf 9 0]", heard.toString());
    }

    @Test
    public void aFileTheServerHoldsIsNotSentAgain() throws Exception {
        File first = write("Download/deck.pptx", 20 * 1024);
        File copy = new File(first.getParentFile(), "copy.pptx");
        // The copy has the same bytes under a new name.
        com.zalrerex.common.utils.FileUtils.copyFile(first, copy);
        assertEquals("[success]", importDoc(first).toString());
        assertEquals("[success]", importDoc(copy).toString());

        // The copy still reports the full status sequence up to 8 at 100.
        assertEquals("[4 0, 4 100, 7 0, 8 100]", heardOf("copy.pptx").toString());
        // The server stores no document under the copy's title, so the copy's bytes were not sent
        // again.
        assertNull(server.state.find("documents", "title", "copy.pptx"));
    }

    @Test
    public void importingAFileAgainWithTheSameModelIsReportedOnce() throws Exception {
        File deck = write("Download/again.pptx", 20 * 1024);
        // One model imports the same file twice, and each import must call its callback exactly
        // once.
        ImportDocMode model = new ImportDocMode();
        assertEquals("[success]", importDoc(model, deck).toString());
        assertEquals("[success]", importDoc(model, deck).toString());
    }
}
