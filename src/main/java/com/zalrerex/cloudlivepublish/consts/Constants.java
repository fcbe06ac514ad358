/*
 * Holds the version string, a seed value, FTP login strings and two mutable static settings, the
 * reconnect count of 15 and the auto-delete flag, off by default, that other code may change at
 * run time.
 */
package com.zalrerex.cloudlivepublish.consts;

public class Constants {
    public static final String VERSION = "2.4.1";


    public static final String SEED = "s";

    //重连次数
    public static int reconnectNum = 15;

    //是否自动删除 true是 false否
    public static boolean isDeleteAuto = false;

    //ftp用户名称
    public static final String FTP_USERNAME="CDBECFB940A89CCE63063EECE26E3932";
    //ftp密码
    public static final String FTP_PASSWORD="31ED65232AB045A0152E546BCA4E3DC32317193FBCFCB2C2BB2305C535F50502";

}
