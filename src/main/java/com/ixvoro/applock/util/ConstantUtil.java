/*
 * Holds shared constants: icon size, setting keys, app type and lock status codes, screen
 * identifiers, the database name, and category codes for text content. It also has a nested class
 * of static settings. Other code compares the int codes by value. For example, AppManagerUntil
 * filters by APP_TYPE_USER and APP_TYPE_SYSTEM, and AppListAdapter checks rows against
 * APP_STATUS_LOCK, so changing a value changes how passed or stored data is read. The nested
 * system class keeps its settings in plain static fields, shared across the process and back at
 * their defaults whenever the process starts again.
 */
package com.ixvoro.applock.util;

public class ConstantUtil {

    /**
     * drawIcon renders every app icon at this pixel size and getInstalledProgram scales to it, so
     * changing it changes both together.
     */
    public final static int ICON_WIDTH = 60; // 图标宽度

    public final static int ICON_HEIGHT = 60; // 图标高度
    public final static double SCALE = 0.98; // 缩放倍数

    /**
     * Setting keys are compared as text, so a changed string no longer matches values written
     * under the old one.
     */
    public final static String XML_NODE_KILL_PROCESS = "kill_process";
    public final static String XML_NODE_INIT_DB_APP = "init_db_app";
    public final static String XML_NODE_BOOTOP = "boot_op";
    public final static String XML_NODE_VALIDATE_EVERYTIME = "validate_every_time";
    public final static String XML_NODE_VALIDATE_COUNT = "validate_count";
    public final static String XML_NODE_PASSWORD = "password";
    public final static String XML_NODE_SELF_PASSWORD = "self_password";
    public final static String XML_NODE_SELF_PROBLEM = "self_problem";
    public final static String XML_NODE_SELF_ANSWER = "self_answer";

    public final static String AUTO_DELETE_ORIGINAL_FILE = "auto_delete_original_file";
    public final static String AUTO_DELETE_ORIGINAL_ENCRYFILE = "auto_delete_original_encryfile";
    public final static String ALLOW_ENCRY_FOLDER = "allow_encry_folder";
    public final static String ALLOW_ENCRY_RECURSION_FOLDER = "allow_encry_recursion_folder";

    // app type
    public final static int APP_TYPE_ALL = 0;
    /**
     * Only these two codes have a branch in getInstalledApplications.
     */
    public final static int APP_TYPE_USER = 1;
    public final static int APP_TYPE_SYSTEM = 2;

    // activity传值标识
    public static final int INDEX_ACTIVITY_INDEX = 0;// 首页标识
    /**
     * The index codes 0 to 3 pair in order with the four string keys below.
     */
    public static final int TYPE_ACTIVITY_INDEX = 1;// 简介标识(新ACT)
    public static final int RANK_ACTIVITY_INDEX = 2;// 作者标识(新ACT)
    public static final int LOCAL_MANAGER_ACTIVITY_INDEX = 3;//本地收藏标识（新ACT）

    public static final String INDEX_ACTIVITY = "index_activity";//首页标识
    public static final String TYPE_ACTIVITY = "type_activity";//简介标识(新ACT)
    public static final String RANK_ACTIVITY = "rank_activity";//作者标识(新ACT)
    public static final String LOCAL_MANAGER_ACTIVITY = "loca_manager_activity";//本地收藏标识(新ACT)

    //APP 参数
    public static final String VALIDATE_PACKAGE_NAME = "package_name";
    public static final String VALIDATE_APP_NAME = "app_name";

    public static final int LOGIN_TO_APP_PROTECT = 0;
    public static final int LOGIN_TO_FILE_PROTECT = 1;



    // 数据库
    public final static String DB_NAME = "anylocker.db"; // 数据库名称
    /**
     * app status 1：上锁 2：未上锁 3：隐藏
     */
    public final static int APP_STATUS_LOCK = 1;
    /**
     * AppListAdapter ticks only APP_STATUS_LOCK, so a hidden app (3) shows as unticked, and
     * getInstalledProgram starts every program at APP_STATUS_UNLOCK.
     */
    public final static int APP_STATUS_UNLOCK = 2;
    public final static int APP_STATUS_HIDE = 3;

    public final static String APP_STATUS = "app_status";
    public final static String APP_TYPE = "app_type";

    public static class system {
        /**
         * Defaults at each process start are: validate every time on, boot option on, validate
         * count 5, and exit and kill-process off.
         */
        private static boolean isValidateEveryTime = true;
        private static boolean isExit_op = false;
        private static boolean isBoot_op = true;
        private static int validateCount = 5;
        private static boolean isKill_Process = false;

        public static boolean isValidateEveryTime() {
            return isValidateEveryTime;
        }


        /**
         * Setters change the shared value for every caller at once; nothing here persists it.
         */
        public static void setValidateEveryTime(boolean isValidateEveryTime) {
            system.isValidateEveryTime = isValidateEveryTime;
        }


        public static boolean isExit_op() {
            return isExit_op;
        }


        public static void setExit_op(boolean isExit_op) {
            ConstantUtil.system.isExit_op = isExit_op;
        }


        public static boolean isBoot_op() {
            return isBoot_op;
        }


        public static void setBoot_op(boolean isBoot_op) {
            ConstantUtil.system.isBoot_op = isBoot_op;
        }


        public static int getValidateCount() {
            return validateCount;
        }


        /**
         * Any int is accepted, including zero or negative values, because no range check is made.
         */
        public static void setValidateCount(int validateCount) {
            system.validateCount = validateCount;
        }


        public static boolean isKill_Process() {
            return isKill_Process;
        }


        public static void setKill_Process(boolean isKill_Process) {
            system.isKill_Process = isKill_Process;
        }

    }

    /**
     * Each label array is indexed by its matching int codes, so TYPE_YULU picks index 1; codes
     * must stay inside their array and in the same order.
     */
    public final static String[] TYPE_VALUE = {"笑话", "职场语录", "人生警语", "脑筋急转弯"};
    public final static String TYPE = "type"; // 分类
    public final static int TYPE_JOKE = 0;
    public final static int TYPE_YULU = 1;
    public final static int TYPE_JINGYU = 2;
    public final static int TYPE_JIZHUANWAN = 3;
    /**
     * LENGTH_VALUE has three entries, one for each code from 0 to 2.
     */
    public final static String[] LENGTH_VALUE = {"短篇", "中篇", "长篇"};
    public final static String LENGTH = "jlength"; // 长度分类
    public final static int LENGTH_DUAN = 0;
    public final static int LENGTH_ZHONG = 1;
    public final static int LENGTH_CHANG = 2;
    /**
     * STATUS_VALUE is likewise indexed by STATUS codes 0 to 2.
     */
    public final static String[] STATUS_VALUE = {"未读", "已读", "收藏"};
    public final static String STATUS = "jstatus"; // 读取状态
    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_READED = 1;
    public final static int STATUS_COLLECTION = 2;
    /**
     * The content type and fetch direction codes are plain ints and have no label arrays.
     */
    public final static String CONTENT_TYPE = "content_type"; // 内容类型
    public final static int CONTENT_TYPE_TEXT = 0;
    public final static int CONTENT_TYPE_HTML = 1;
    public final static String GET_type = "get_type"; // 取数据类型
    public final static int GET_type_NORMAL = 0;    // 正常取数据
    public final static int GET_type_NEXT = 1;    //取下一条
    public final static int GET_type_PRE = 2;        //取前一条
}
