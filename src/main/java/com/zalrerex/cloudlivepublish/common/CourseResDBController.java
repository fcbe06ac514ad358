/*
 * Keeps local upload records for courses and their live sessions in two SQLite tables, through one
 * shared instance that opens the database once in its constructor. Course rows are keyed by
 * courseId, and live rows are keyed by liveId and point back to their course through courseId. Add
 * methods first query for an existing key, then either insert or, for courses only, update. Read
 * methods rebuild beans from cursor columns by name, and the course list query calls the
 * live-session query once for each course it keeps.
 */
package com.zalrerex.cloudlivepublish.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.DBCourseInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CourseResDBController {
    /**
     * Opened writable once in the constructor and shared by every method; after closeDatabase the
     * same instance keeps this closed handle, because getInstance never recreates it.
     */
    private final SQLiteDatabase database;
    private DBHelper dbHelper;

    public static CourseResDBController instance = null;

    /**
     * Synchronized so concurrent first calls build only one instance; the application context is
     * kept so the singleton does not hold on to an Activity.
     */
    public static synchronized CourseResDBController getInstance(Context context) {
        if (instance == null) {
            instance = new CourseResDBController(context.getApplicationContext());
        }

        return instance;
    }

    private CourseResDBController(Context context) {
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * 插入数据
     *
     * @param tableName
     * @param values
     */
    private int insertRow(String tableName, ContentValues values) {
        // insert returns the new row id, or -1 when it fails, so the transaction is committed only
        // for a real row; otherwise endTransaction rolls it back.
        database.beginTransaction();
        int result = (int) database.insert(tableName, null, values);
        if (result != -1) {
            database.setTransactionSuccessful();
        }

        database.endTransaction();
        // The long row id is narrowed to int, so callers get -1 on failure and the row id
        // otherwise.
        return result;
    }

    /**
     * 添加课程上传信息
     *
     * @param courseUploadInfo
     * @return
     */
    public int addCourseUploadInfo(CourseUploadInfo courseUploadInfo) {
        if (null == courseUploadInfo) {
            return -1;
        }
        // The lookup on courseId decides between inserting a new row and updating the existing
        // one's sizes and state.
        Cursor c = database.rawQuery("select * from "
                        + DBHelper.COURSEINFO_TABLE_NAME
                        + " where courseId = ?",
                new String[]{courseUploadInfo.getCourseId()}
        );
        boolean stored = c.moveToNext();
        c.close();
        if (!stored) {
            ContentValues values = new ContentValues();
            values.put("courseId", courseUploadInfo.getCourseId());
            values.put("title", courseUploadInfo.getTitle());
            values.put("totalSize", courseUploadInfo.getTotalSize());
            values.put("finishSize", courseUploadInfo.getFinishSize());
            values.put("endTime", courseUploadInfo.getEndTime());
            values.put("state", courseUploadInfo.getStatus());
            values.put("bid", courseUploadInfo.getBid());

            return insertRow(DBHelper.COURSEINFO_TABLE_NAME, values);
        } else {
            // 如果已有则更新
            updateCourseUploadInfo(courseUploadInfo.getCourseId(), courseUploadInfo.getTotalSize(),
                    courseUploadInfo.getFinishSize(), courseUploadInfo.getStatus());
        }
        // Reached on the update path, so a caller gets -1 both for a null argument and for an
        // existing course that was updated; only a fresh insert returns a row id.
        return -1;
    }

    /**
     * 添加直播数据信息
     *
     * @param vodResInfo
     * @return
     */
    public int addLiveResInfo(VODResInfo vodResInfo) {
        // An existing liveId leaves that row untouched and the method returns -1; there is no
        // update fallback as in addCourseUploadInfo.
        Cursor c = database
                .rawQuery("select * from " + DBHelper.LIVEINFO_TABLE_NAME + " where liveId = ?", new String[]{vodResInfo.getLiveId()});
        int result = -1;
        boolean stored = c.moveToNext();
        c.close();
        if (!stored) {
            ContentValues values = new ContentValues();
            values.put("courseId", vodResInfo.getCourseId());
            values.put("liveId", vodResInfo.getLiveId());
            values.put("state", vodResInfo.getState());
            values.put("totalSize", vodResInfo.getTotalSize());
            values.put("finishSize", vodResInfo.getFinishSize());
            values.put("filePath", vodResInfo.getFilePath());
            values.put("host", vodResInfo.getHost());
            values.put("port", vodResInfo.getPort());
            values.put("api", vodResInfo.getApi());
            values.put("codes", vodResInfo.getCodes());

            result = insertRow(DBHelper.LIVEINFO_TABLE_NAME, values);
        }
        return result;
    }

    /**
     * 删除某一个课程及其所有直播数据
     *
     * @param courseId
     */
    public void deleteCourseUploadInfo(String courseId) {
        try {
            // Live rows go first, then the course row; any exception is printed and swallowed, so
            // callers get no signal of failure.
            database.delete(DBHelper.LIVEINFO_TABLE_NAME,
                    "courseId =?",
                    new String[]{courseId}
            );
            database.delete(DBHelper.COURSEINFO_TABLE_NAME,
                    "courseId =?",
                    new String[]{courseId}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除某一个课程的所有直播数据
     *
     * @param courseId
     */
    public void deleteCourseLiveResInfos(String courseId) {
        try {
            database.delete(DBHelper.LIVEINFO_TABLE_NAME,
                    "courseId =?",
                    new String[]{courseId}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除liveId对应的记录
    public void deleteLiveResInfo(String liveId) {
        // Unlike the other delete methods, this one has no try/catch, so exceptions from delete
        // reach the caller.
        database.delete(DBHelper.LIVEINFO_TABLE_NAME,
                "liveId =?",
                new String[]{liveId}
        );
    }

    public ArrayList<String> getAllDBCourseId() {
        ArrayList<String> dbCourseIds = new ArrayList<String>();
        String sql = "select courseId  from " + DBHelper.COURSEINFO_TABLE_NAME;
        Cursor c = database.rawQuery(sql, null);
        // The open check runs after rawQuery has already been issued, and only gates reading rows;
        // an empty table yields an empty list.
        if (database.isOpen()) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    dbCourseIds.add(c.getString(c.getColumnIndex("courseId")));
                }
            }
        }
        c.close();
        return dbCourseIds;
    }

    // 更新课程数据
    public int updateCourseUploadInfo(String courseId, long totalSize, long finishSize, int status) {
        int result = -1;
        // A negative argument means "leave that column as is"; for example (id, -1, 500, -1)
        // writes only finishSize = 500, and if all three are negative nothing is written and -1 is
        // returned.
        if ((finishSize >= 0) || (totalSize >= 0) || (status >= 0)) {
            ContentValues values = new ContentValues();
            if (finishSize >= 0) {
                values.put("finishSize", finishSize);
            }
            if (totalSize >= 0) {
                values.put("totalSize", totalSize);
            }
            if (status >= 0) {
                values.put("state", status);
            }
            database.beginTransaction();
            if (values.size() > 0) {
                // update returns the number of rows changed, so result is 0 when no row has this
                // courseId and the transaction is still marked successful.
                result = database.update(DBHelper.COURSEINFO_TABLE_NAME, values, "courseId = ?", new String[]{courseId});
            }
            if (result != -1) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();
        }
        return result;
    }

    // 更新直播状态以及大小
    public int updateLiveResInfo(String liveId, long totalSize, long finishSize, int status) {
        int result = -1;
        // The sizes must be above 0 to pass this gate but only 0 or more to be written: (id, 0, 0,
        // -1) does nothing, while (id, 0, 0, 3) writes totalSize 0, finishSize 0 and state 3.
        if ((finishSize > 0) || (totalSize > 0) || (status >= 0)) {
            ContentValues values = new ContentValues();
            if (totalSize >= 0) {
                values.put("totalSize", totalSize);
            }
            if (finishSize >= 0) {
                values.put("finishSize", finishSize);
            }
            if (status >= 0) {
                values.put("state", status);
            }
            database.beginTransaction();
            result = database.update(DBHelper.LIVEINFO_TABLE_NAME, values, "liveId = ?", new String[]{liveId});
            if (result != -1) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();
        }
        return result;
    }

    // 查询所有课程的信息
    public List<CourseUploadInfo> getCourseUploadInfos(String appBid) {
        Cursor c = null;
        // A CopyOnWriteArrayList is returned, so callers may iterate it while other threads add or
        // remove entries.
        List<CourseUploadInfo> infos = new CopyOnWriteArrayList<CourseUploadInfo>();

        try {
            // Newest inserted rows come first, since _id autoincrements.
            c = database.rawQuery("select * from "
                    + DBHelper.COURSEINFO_TABLE_NAME
                    + " order by _id desc", null);

            while (c.moveToNext()) {
                // A NULL bid, as in rows that existed before the bid column was added, reads as 0
                // through getInt and so is always included.
                int bid = c.getInt(c.getColumnIndex("bid"));
                // 只查appBid或者bid为0的课程
                if (String.valueOf(bid).equals(appBid) || bid == 0) {
                    CourseUploadInfo courseUploadInfo = new CourseUploadInfo();
                    String courseId = c.getString(c.getColumnIndex("courseId"));
                    courseUploadInfo.setCourseId(courseId);
                    courseUploadInfo.setTitle(c.getString(c.getColumnIndex("title")));
                    // Negative stored sizes are clamped to 0 when read.
                    courseUploadInfo.setTotalSize(Math.max(0, c.getLong(c.getColumnIndex("totalSize"))));
                    courseUploadInfo.setFinishSize(Math.max(0, c.getLong(c.getColumnIndex("finishSize"))));
                    int courseState = c.getInt(c.getColumnIndex("state"));
                    // 状态归并：2 -> 1，7 -> 5
                    if (courseState == 2) {
                        courseState = 1;
                    } else if (courseState == 7) {
                        courseState = 5;
                    }
                    courseUploadInfo.setStatus(courseState);
                    courseUploadInfo.setEndTime(c.getLong(c.getColumnIndex("endTime")));
                    // 获取该课程下所有的直播资源
                    List<VODResInfo> liveList = getLiveResInfosByCourseId(courseId);

                    courseUploadInfo.setLiveInfoList(liveList);
                    courseUploadInfo.setBid(bid);
                    infos.add(courseUploadInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return infos;
    }

    // 根据课程id查询该课程下的所有直播场次的直播信息
    public List<VODResInfo> getLiveResInfosByCourseId(String courseId) {
        Cursor cur = null;
        List<VODResInfo> list = new ArrayList<VODResInfo>();
        try {
            cur = database
                    .rawQuery("select * from " +
                            DBHelper.LIVEINFO_TABLE_NAME +
                            " where courseId = ?", new String[]{courseId});
            // Sizes are read here without the clamping to 0 that getLiveResInfo applies.
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex("liveId"));
                int state = cur.getInt(cur.getColumnIndex("state"));
                long totalSize = cur.getLong(cur.getColumnIndex("totalSize"));
                long finishSize = cur.getLong(cur.getColumnIndex("finishSize"));
                String filePath = cur.getString(cur.getColumnIndex("filePath"));
                String host = cur.getString(cur.getColumnIndex("host"));
                int port = cur.getInt(cur.getColumnIndex("port"));
                String api = cur.getString(cur.getColumnIndex("api"));
                String codes = cur.getString(cur.getColumnIndex("codes"));
                list.add(new VODResInfo(courseId, id, state, totalSize, finishSize, filePath,
                        host, port, api, codes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    public DBCourseInfoBean getDBCourseInfo(String courseId) {
        DBCourseInfoBean dbCourseBean = null;
        // A null or empty id returns null without querying.
        if (!TextUtils.isEmpty(courseId)) {
            Cursor cursor = database.rawQuery("select * from " + DBHelper.COURSEINFO_TABLE_NAME + " where courseId = ?", new String[]{courseId});
            if (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
                long finishSize = cursor.getLong(cursor.getColumnIndex("finishSize"));
                long endTime = cursor.getLong(cursor.getColumnIndex("endTime"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                dbCourseBean = new DBCourseInfoBean(courseId, totalSize, finishSize, title, endTime, state);
            }
            cursor.close();
        }
        return dbCourseBean;
    }

    public VODResInfo getLiveResInfo(String liveId) {
        VODResInfo vodResInfo = null;
        Cursor cur = database
                .rawQuery("select * from " + DBHelper.LIVEINFO_TABLE_NAME + " where liveId = ?", new String[]{liveId});
        // If several rows share this liveId, only the first one returned is used; with no match
        // the method returns null.
        if (cur.moveToNext()) {
            String courseId = cur.getString(cur.getColumnIndex("courseId"));
            int state = cur.getInt(cur.getColumnIndex("state"));
            long totalSize = Math.max(0, cur.getLong(cur.getColumnIndex("totalSize")));
            long finishSize = Math.max(0, cur.getLong(cur.getColumnIndex("finishSize")));
            String filePath = cur.getString(cur.getColumnIndex("filePath"));
            String host = cur.getString(cur.getColumnIndex("host"));
            int port = cur.getInt(cur.getColumnIndex("port"));
            String api = cur.getString(cur.getColumnIndex("api"));
            String codes = cur.getString(cur.getColumnIndex("codes"));
            vodResInfo = new VODResInfo(courseId, liveId, state, totalSize, finishSize, filePath,
                    host, port, api, codes);
        }
        cur.close();
        return vodResInfo;
    }
}
