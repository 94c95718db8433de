/*
 * Runs app downloads in a started Android service: each intent carries an op_type and a serialized
 * AdAppEntity, and OP_ADD or OP_INSTALL turn it into an AppTask queued in tempTaskList with two
 * notification ids and its own AppDownloadThread. startDownloadData() counts running tasks and,
 * below MAX_DONWLOAD_TASK_COUNT, lets startNextTask() launch the first startable one and starts an
 * 800 ms timer. Each tick posts to downloadProgressHandler, which copies tasks into taskList,
 * updates notifications, hands finished files to the installer, drops finished or exhausted tasks
 * and calls startDownloadData() again. sendBrodcast() publishes snapshots of taskList to
 * listeners.
 */
package com.drameria.ad.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdFloatIconView;
import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.util.WanghaoNetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用推广下载服务，管理APP下载
 *
 */

public class WanghaoAdDownloadService extends Service {

    /**
     * Posts each task's progress notification and its separate completion notification.
     */
    private NotificationManager manager;
    /**
     * Static counter bumped three times per new task, so each task gets two fresh ids; starting
     * from 88, the first task gets 90 for progress and 91 for success.
     */
    protected static int NOTIFICATION_ID = 88;
    public static final String OP_TYPE = "op_type";// 操作类型，新增，删除，暂停，刷新页面
    /**
     * Action of the status broadcast; its payload is the "task" extra built in sendBrodcast().
     */
    public static final String DSERVICE_AD_DOWNLOAD_INTENT_ACTION = "com.drameria.ad.download.message";// 服务发送广播的
    public static final int OP_ADD = 0;// 新增下载
    public static final int OP_DEL = 1;// 删除下载
    public static final int OP_PAUSE = 2;// 暂停下载
    public static final int OP_REFRESH = 3;// 刷新数据显示
    public static final int OP_INSTALL = 4;//重新下载
    public static final int OP_OPEN_ALL = 5;//打开APP
    public static final int OP_SHOW_OFFERWALL_ICON = 11;// 在本服务页显示 浮动广告icon

    /**
     * A task goes WAITING when queued, ING while its thread runs, then SUCCESS or FAILED; DEFAULT
     * is set after a bad or stale file is deleted, and this class never sets INSTALLED.
     */
    public static final int DOWNLOADSTATUS_DEFAULT = 0;
    public static final int DOWNLOADSTATUS_ING = 1;
    public static final int DOWNLOADSTATUS_SUCCESS = 2;
    public static final int DOWNLOADSTATUS_FAILED = 3;
    public static final int DOWNLOADSTATUS_WAITING = 4;
    public static final int DOWNLOADSTATUS_INSTALLED = 5;//已安装

    /**
     * Checked in startDownloadData() against a fresh count of tasks whose status is ING.
     */
    public static final int MAX_DONWLOAD_TASK_COUNT = 3;// 最大下载任务数
    /**
     * getNextTask() retries a failed task only while retryCount is below 5; at 5 the handler
     * reports failure and drops it.
     */
    public static final int MAX_RETRY_COUNT = 5;//最大重试下载次数

    /**
     * app任务
     */
    class AppTask extends AdAppEntity {

        private static final long serialVersionUID = 1L;
        /**
         * Progress and completion use different ids, so cancelling the progress notification
         * leaves the completion one on screen.
         */
        int notificationId;
        int notificationSuccessId;
        Notification notification;
        /**
         * A Thread can be started only once, so a failed task needs a new one before a retry.
         */
        AppDownloadThread downloadThread;//下载线程
    }

    /**
     * 控制下载线程数
     */
    private int downloadingCount = 0;

    /**
     * 将适当排序的临时列表
     */
    private Map<String, AppTask> tempTaskList = new LinkedHashMap<String, AppTask>();

    /**
     * 所有任务列表
     */
    private Map<String, AppTask> taskList = new ConcurrentHashMap<String, AppTask>();// 定时器线程也读取
    /**
     * Holds the "online_value" flag read for OP_SHOW_OFFERWALL_ICON.
     */
    private SharedPreferences spf;//用于读取在线参数

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        spf = PreferenceManager.getDefaultSharedPreferences(this);
        MobclickAgent.onError(this);
    }

    /**
     * Locks tempTaskList, the same monitor OP_DEL uses, so a task cannot be started while it is
     * being removed.
     */
    void startNextTask() {
        synchronized (tempTaskList) {
            String taskName = getNextTask();
            if (taskName != null && !taskName.trim().equals("")) {
                AppTask task = tempTaskList.get(taskName);
                // A FAILED task's old thread has already run, so it gets a new thread; a WAITING
                // task still holds the unstarted one made in startDownloadData(AdAppEntity).
                if (task.getDownloadStatus() == DOWNLOADSTATUS_FAILED) {
                    task.downloadThread = new AppDownloadThread(task);// 失败重试，用新的下载线程
                }
                task.downloadThread.start();
                // startDownloadData() recounts from zero before calling here, so this increment
                // only tells the check that follows whether something was started.
                downloadingCount++;
            }
        }
    }

    //每查到可以启动的任务，就结束循环。
    private String getNextTask() {
        // Caller holds the tempTaskList lock; returns the first name in insertion order whose
        // status is DEFAULT, WAITING, or FAILED with retries left, skips SUCCESS, ING and any
        // other status, and returns null when nothing qualifies.
        String name = null;
        Set<String> keys = tempTaskList.keySet();
        Iterator<String> iterator = keys.iterator();
        AppTask task = null;
        while (iterator.hasNext()) {
            String key = iterator.next();
            task = tempTaskList.get(key);
            switch (task.getDownloadStatus()) {
                case DOWNLOADSTATUS_SUCCESS:
                    break;
                case DOWNLOADSTATUS_ING:
                    break;
                case DOWNLOADSTATUS_FAILED:
                    // Example: retryCount 4 is eligible, retryCount 5 is skipped.
                    if (task.getRetryCount() < MAX_RETRY_COUNT) {
                        name = task.getName();
                    }
                    break;
                case DOWNLOADSTATUS_WAITING:
                    name = task.getName();
                    break;
                case DOWNLOADSTATUS_DEFAULT:
                    name = task.getName();
                    break;
            }
            // Stopping at the first match makes earlier-added tasks start first.
            if (name != null) {
                break;
            }
        }

        return name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; clients talk to it through intents and its broadcast, never by
        // binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Without an op_type the request falls back to OP_REFRESH and only rebroadcasts; a
            // null intent throws here and is swallowed by the outer catch.
            int opType = intent.getIntExtra(OP_TYPE, OP_REFRESH);
            switch (opType) {
                case OP_ADD:
                    try {
                        AdAppEntity data = (AdAppEntity) intent.getSerializableExtra("data");
                        if (data != null) {
                            // Names stay in tempTaskList until a task completes, fails for good or
                            // is deleted, so only then can the same name be added again.
                            if (!tempTaskList.containsKey(data.getName())) {
                                data.setDownloadStatus(DOWNLOADSTATUS_WAITING);
                                startDownloadData(data);
                            } else {
                                Toast.makeText(this, data.getName() + " 正在下载。。。", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case OP_DEL:
                    try {
                        AdAppEntity data = (AdAppEntity) intent.getSerializableExtra("data");
                        // A missing "data" extra throws here and the inner catch skips the
                        // broadcast and restart below.
                        String dataName = data.getName();
                        synchronized (tempTaskList) {
                            if (dataName != null && !dataName.trim().equals("")) {
                                if (tempTaskList.containsKey(dataName)) {
                                    // Only a running thread is told to stop; it notices the
                                    // cleared flag before its next read and exits without saving.
                                    if (tempTaskList.get(dataName).getDownloadStatus() == DOWNLOADSTATUS_ING) {
                                        tempTaskList.get(dataName).downloadThread
                                                .cancleDownload();
                                    }
                                    manager.cancel(tempTaskList.get(dataName).notificationId);
                                    manager.cancel(tempTaskList.get(dataName).notificationSuccessId);
                                    // Removing from both maps drops the task from the next
                                    // broadcast and from the queue.
                                    taskList.remove(dataName);
                                    tempTaskList.remove(dataName);
                                }
                            }
                        }
                        // Listeners see the removal first, then startNextTask() is called to fill
                        // the freed slot.
                        sendBrodcast();
                        startNextTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Unlike OP_ADD, no duplicate check or status reset happens; startDownloadData()
                // either installs an existing valid file or queues a new task.
                case OP_INSTALL:
                    try {
                        AdAppEntity data = (AdAppEntity) intent.getSerializableExtra("data");
                        if (data != null) {
                            startDownloadData(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case OP_OPEN_ALL:
                    //重新打开已安装的APP
                    try {
                        AdAppEntity data = (AdAppEntity) intent.getSerializableExtra("data");
                        if (data != null) {
                            // Launches the app for this package through
                            // WanghaoAdView.startNewActivity.
                            WanghaoAdView.startNewActivity(this, data.getPackageName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case OP_REFRESH:
                    sendBrodcast();
                    break;
                case OP_SHOW_OFFERWALL_ICON:
                    //根据在线参数显示，是否显示积分墙icon
                    if (spf.getBoolean("online_value", false)) {
                        WanghaoAdFloatIconView.getInstanse(this).showFloatIconView();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds fresh AdAppEntity copies from taskList, so the receiver gets plain serializable data
     * instead of live AppTask objects holding a thread and a notification. It runs on both the
     * timer thread and the main thread, and taskList is a ConcurrentHashMap so this loop can
     * iterate while the handler writes.
     */
    private void sendBrodcast() { // 将下载任务的状态广播给Activity
        Intent intent = new Intent(DSERVICE_AD_DOWNLOAD_INTENT_ACTION);
        Map<String, AdAppEntity> map = new HashMap<String, AdAppEntity>();
        Set<String> keys = taskList.keySet();
        Iterator<String> iterator = keys.iterator();
        AppTask task = null;
        while (iterator.hasNext()) {
            String key = iterator.next();
            task = taskList.get(key);
            map.put(
                    key,
                    new AdAppEntity(task.getName(), task.getJianjie(), task
                            .getIconUrl(), task.getApkUrl(), task.getAdType(), task.getFileSize(),
                            task.getDownloadStatus(), task.getDownloadProgress(), task.getRetryCount()));
        }
        // putExtra needs a Serializable value, so the map travels inside this wrapper.
        WanghaoAdMyMapEntity myMap = new WanghaoAdMyMapEntity(map);
        intent.putExtra("task", myMap);
        sendBroadcast(intent);

    }

    /**
     * Checks the file already recorded for this package: on Wi‑Fi and older than 24 hours it is
     * deleted and downloaded again; otherwise a valid APK goes straight to the installer with no
     * task queued; any other file is deleted. Example: a 25-hour-old file is re-downloaded on
     * Wi‑Fi but installed if valid on mobile data. An exception during the check is logged and the
     * task is queued anyway.
     */
    void startDownloadData(AdAppEntity data) {
        try {
            // 判断是否已经下载过
            String filePath = WanghaoAdView.getDownloadedFilePath(this, data.getPackageName());
            File file = new File(filePath);
            if (file.exists()) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in an int.
                if (WanghaoNetworkUtil.isWifiConnected(this) && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1000) {
                    data.setDownloadStatus(DOWNLOADSTATUS_DEFAULT);
                    file.delete();
                } else if (WanghaoAdView.isOK2apk(this, file.getAbsolutePath())) {
                    installAPK(data.getPackageName());
                    return;
                } else {
                    data.setDownloadStatus(DOWNLOADSTATUS_DEFAULT);
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, data.getName() + " 开始下载。。。", Toast.LENGTH_LONG).show();

        NOTIFICATION_ID++;
        // Only the name, APK URL, package name and file path are copied from the incoming entity;
        // the other fields are left as the new task has them.
        AppTask task = new AppTask();
        task.setDownloadStatus(DOWNLOADSTATUS_WAITING);
        task.setName(data.getName());
        task.setApkUrl(data.getApkUrl());
        task.setPackageName(data.getPackageName());
        task.setFilePath(data.getFilePath());

        System.out.println(task.getFilePath() + ",url=" + task.getApkUrl());
        NOTIFICATION_ID++;
        task.notificationId = NOTIFICATION_ID;
        NOTIFICATION_ID++;
        task.notificationSuccessId = NOTIFICATION_ID;
        // Progress notification with the system download icon, first shown at the notify call
        // below.
        task.notification = new Notification(android.R.drawable.stat_sys_download, task.getName() + "开始下载.....",
                System.currentTimeMillis());
        task.notification.icon = android.R.drawable.stat_sys_download;

        task.notification.flags = Notification.FLAG_ONGOING_EVENT;
        // This second assignment replaces the first, so the flags end up as FLAG_AUTO_CANCEL
        // alone.
        task.notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Created here but not started; startNextTask() starts it when a slot is free.
        task.downloadThread = new AppDownloadThread(task);
        // Keyed by name, so a task with the same name, possible through OP_INSTALL, is replaced in
        // the queue.
        tempTaskList.put(task.getName(), task);
        task.notification.setLatestEventInfo(this, task.getName() + "下载完成", "已下载0%",
                PendingIntent.getActivity(this, 0, new Intent(), 0));
        manager.notify(task.notificationId, task.notification);
        // Recounts running tasks and starts this one at once if there is room.
        startDownloadData();
    }

    /**
     * 获取已下载的APK文件
     */
    File getInstallApkFile(String packageName) {
        // Same path that installAPK() and the completion notification open, looked up by package
        // name through WanghaoAdView.
        String filePath = WanghaoAdView.getDownloadedFilePath(this, packageName);
        return new File(filePath);
    }

    /**
     * 验证并且安装APK
     *
     * @param task
     */
    void installAPKAndCheck(AppTask task) {
        String filePath = WanghaoAdView.getDownloadedFilePath(this, task.getPackageName());
        // On a valid file the task is marked SUCCESS and the installer opens; otherwise the task
        // drops to DEFAULT and its file is deleted, so a later add downloads again.
        if (WanghaoAdView.isOK2apk(this, filePath)) {
            task.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
            installAPK(task.getPackageName());
        } else {
            //没有校验成功，说明是下载失败了
            task.setDownloadStatus(DOWNLOADSTATUS_DEFAULT);
            File file = getInstallApkFile(task.getPackageName());
            file.delete();
        }
    }

    /**
     * 安装APK.
     */
    void installAPK(String packageName) {
        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer;
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(getInstallApkFile(packageName)),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Created lazily by startDownloadData(), cancelled and nulled there once nothing runs, and
     * cancelled in onDestroy().
     */
    public Timer mTimer = null;
    public TimerTask mTask = null;

    /**
     * 开始下载下一个任务，或者等待
     */
    synchronized void startDownloadData() {
        // Locks the service instance, a different monitor from tempTaskList, and recounts ING
        // tasks from scratch because threads change their status on their own. Example: with three
        // ING tasks the queue is full and the call returns without touching the timer.
        downloadingCount = 0;
        Set<String> keys = tempTaskList.keySet();
        Iterator<String> iterator = keys.iterator();
        AppTask task = null;
        while (iterator.hasNext()) {
            String key = iterator.next();
            task = tempTaskList.get(key);
            if (task.getDownloadStatus() == DOWNLOADSTATUS_ING) {
                downloadingCount++;
            }
        }
        if (downloadingCount >= MAX_DONWLOAD_TASK_COUNT) {
            System.out.println("任务队列已满，请排队.......共有任务数：" + tempTaskList.size());
            return;
        } else {
            startNextTask();
            System.out.println("<=========启动新任务=======>共有任务数：" + tempTaskList.size());

            // One timer per service: it ticks immediately and then every 800 ms, posting to the
            // handler's thread and broadcasting from the timer thread.
            if (mTimer == null) {
                mTimer = new Timer();
                mTask = new TimerTask() {

                    @Override
                    public void run() {
                        // The message content is unused; it only wakes the handler.
                        Message msg = new Message();
                        downloadProgressHandler.sendMessage(msg);
                        sendBrodcast();
                    }
                };
                mTimer.schedule(mTask, 0, 800);
            }
            // Zero means nothing was running and startNextTask() found nothing to start, so ticks
            // stop; nulling both lets a later call create a new Timer, since a cancelled Timer
            // cannot be scheduled again.
            if (downloadingCount == 0) {
                mTimer.cancel();
                mTask.cancel();
                mTask = null;
                mTimer = null;
            }
        }

    }

    /**
     * app下载线程
     */
    class AppDownloadThread extends Thread {

        /**
         * From Content-Length, which is -1 when unknown; the handler reads it with downloadedSize
         * to compute percent.
         */
        int fileTotalSize;// 文件总大小
        int downloadedSize = 0;
        /**
         * Bytes go to filePath plus ".temp" and are renamed only after a full read, so an
         * unfinished download never sits under the final name.
         */
        File tempFile = null;
        String saveName = null;
        AppTask appTask;
        /**
         * Cleared by cancleDownload() from the main thread and checked before each read.
         */
        boolean isContinue = true;// 是否继续

        public AppDownloadThread(AppTask appTask) {
            try {
                this.appTask = appTask;
                // Also resets status to WAITING, so a retried FAILED task shows as waiting until
                // run() sets ING; any exception here is only logged.
                tempFile = new File(appTask.getFilePath() + ".temp");
                appTask.setDownloadStatus(DOWNLOADSTATUS_WAITING);
                isContinue = true;
                // 保存文件名
                saveName = new File(appTask.getFilePath()).getName();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void cancleDownload() {
            this.isContinue = false;
        }

        /**
         * True only when the name resolves, after canonicalization, to a direct child of the temp
         * file's folder; "app.apk" passes, while "..", or any name that resolves elsewhere, fails,
         * and an IOException also yields false.
         */
        private boolean isInDownloadDir(String name) {
            try {
                File dir = tempFile.getAbsoluteFile().getParentFile();
                if (dir == null) {
                    return false;
                }
                File target = new File(dir, name);
                return dir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile());
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void run() {
            super.run();
            // Set on the worker thread so startDownloadData() counts this task as running.
            appTask.setDownloadStatus(DOWNLOADSTATUS_ING);
            HttpURLConnection conn = null;
            BufferedOutputStream out = null;
            BufferedInputStream in = null;
            try {
                URL url = new URL(appTask.getApkUrl());

                // This static setting applies to every HttpURLConnection in the process; following
                // redirects lets conn.getURL() report the final address after the response code is
                // read.
                HttpURLConnection.setFollowRedirects(true);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // A connect or read lasting over 30 seconds throws, and the catch below counts it
                // as a failed attempt.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                // Any status other than 200 counts as one failed attempt, and the task stays in
                // the queue for a retry.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    appTask.setRetryCount(appTask.getRetryCount() + 1);
                    appTask.setDownloadStatus(DOWNLOADSTATUS_FAILED);
                    System.out.println("网络连接失败");
                    return;
                }
                try {
                    // 以重定向后url的最后一部分作为文件名
                    String decodedUrl = URLDecoder.decode(conn.getURL().toString(), "UTF-8");
                    String tempSaveName = decodedUrl.substring(decodedUrl.lastIndexOf("/") + 1);
                    if (tempSaveName != null && !"".equals(tempSaveName)
                            && isInDownloadDir(tempSaveName)) {
                        saveName = tempSaveName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fileTotalSize = conn.getContentLength();
                System.out.println("获得下载文件大小=====》"
                        + fileTotalSize);

                // false truncates the temp file, so every attempt starts again from byte 0.
                out = new BufferedOutputStream(new FileOutputStream(tempFile,
                        false));
                in = new BufferedInputStream(conn.getInputStream());
                byte[] buffer = new byte[4096];

                int readSize = 0;
                // Reads 4096 bytes at a time and checks the cancel flag before each read, so a
                // cancel takes effect within one read.
                while (isContinue && (readSize = in.read(buffer)) != -1) {

                    out.write(buffer, 0, readSize);
                    downloadedSize += readSize;
                }
                if (!isContinue) {
                    // The finally block still closes the streams; status is left as is because
                    // OP_DEL already took the task out of both maps.
                    return;// 已取消，不保存未完成的文件
                }
                if (fileTotalSize < 0) {
                    // Example: with no Content-Length, after 1,500,000 bytes the total becomes
                    // 1,500,000, so the handler computes 100%.
                    fileTotalSize = downloadedSize;// 服务器未给出文件大小，以实际下载的大小为准
                }
                // Pushes buffered bytes into the temp file before it is renamed.
                out.flush();
                // 下载成功，移动文件
                System.out.println("下载成功，重命名......");
                File savedFile = new File(tempFile.getParent() + File.separator
                        + saveName);
                // Only a successful rename records the new path with WanghaoAdView for this
                // package; the status becomes SUCCESS whether or not the rename worked.
                boolean renamed = tempFile.renameTo(savedFile);
                if (renamed) {
                    WanghaoAdView.setDownloadedFilePath(
                            WanghaoAdDownloadService.this, appTask.getPackageName(), savedFile.getAbsolutePath());
                }
                // SUCCESS together with 100% progress is what the handler waits for before
                // installing.
                appTask.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
            } catch (Exception e) {
                // Any exception (bad URL, I/O error, timeout) counts as one attempt toward
                // MAX_RETRY_COUNT.
                appTask.setDownloadStatus(DOWNLOADSTATUS_FAILED);
                appTask.setRetryCount(appTask.getRetryCount() + 1);
                e.printStackTrace();
            } finally {
                // The finally block runs on every path, including the early returns, so streams
                // and the connection are always released.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * 下载状态接收维护的handler
     */
    public Handler downloadProgressHandler = new Handler() {
        // Runs on the main thread, whose looper this handler was built with. On each tick it walks
        // the queue: it publishes each task into taskList, updates its progress notification,
        // installs completed downloads, and drops finished or exhausted tasks.
        public void handleMessage(Message msg) {
            try {
                Set<String> keys = tempTaskList.keySet();
                Iterator<String> iterator = keys.iterator();
                AppTask task = null;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    task = tempTaskList.get(key);
                    // Tasks reach taskList only here, and removal from the queue does not remove
                    // them from it, so finished tasks stay in later broadcasts with their final
                    // status.
                    taskList.put(task.getName(), task);

                    // Truncated percent, e.g. 3,000,000 of 4,000,000 bytes gives 75; it is 100
                    // only when every byte counted in the total has arrived.
                    int jinduValue = (int) (task.downloadThread.downloadedSize * 1.0
                            / task.downloadThread.fileTotalSize * 100);
                    // A full 100 is shown as 99; completion is announced by the separate success
                    // notification.
                    task.notification.setLatestEventInfo(WanghaoAdDownloadService.this,
                            task.getName(), "已下载" + (jinduValue == 100 ? 99 : jinduValue) + "%",
                            PendingIntent.getActivity(WanghaoAdDownloadService.this, 0, new Intent(),
                                    0));
                    manager.notify(task.notificationId, task.notification);

                    // The stored progress is not capped, so listeners can see 100.
                    task.setDownloadProgress(jinduValue);
                    if (jinduValue == 100 && task.getDownloadStatus() == DOWNLOADSTATUS_SUCCESS) {
                        // Swaps the progress notification for one whose tap opens the installer on
                        // the downloaded file.
                        Notification notifi = new Notification(
                                android.R.drawable.stat_sys_download_done, task.getName()
                                + "下载完成", System.currentTimeMillis());
                        notifi.flags = Notification.FLAG_ONGOING_EVENT;
                        notifi.flags = Notification.FLAG_AUTO_CANCEL;
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(Uri.fromFile(getInstallApkFile(task.getPackageName())),
                                "application/vnd.android.package-archive");
                        PendingIntent contentItent = PendingIntent.getActivity(
                                WanghaoAdDownloadService.this, 0, installIntent, 0);
                        notifi.setLatestEventInfo(WanghaoAdDownloadService.this,
                                task.getName() + "下载完成", "点击安装", contentItent);
                        manager.notify(task.notificationSuccessId, notifi);
                        manager.cancel(task.notificationId);

                        // 检查文件是否正确，不正确则删除
                        installAPKAndCheck(task);
                        // Removing through the iterator is allowed mid-loop and frees the name so
                        // the app can be added again.
                        iterator.remove();// 校验失败的任务也移出队列，可重新下载
                        if (task.getDownloadStatus() == DOWNLOADSTATUS_SUCCESS) {
                            task.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
                        }
                        startDownloadData();
                    } else {
                        // Retries are used up: the user is told, and the task leaves the queue
                        // still marked FAILED.
                        if (task.getDownloadStatus() == DOWNLOADSTATUS_FAILED
                                && task.getRetryCount() >= MAX_RETRY_COUNT) {
                            Toast.makeText(WanghaoAdDownloadService.this, task.getName() + "下载失败!",
                                    Toast.LENGTH_LONG).show();
                            iterator.remove();
                            task.setDownloadStatus(DOWNLOADSTATUS_FAILED);
                            startDownloadData();
                        } else if (task.getDownloadStatus() == DOWNLOADSTATUS_FAILED) {
                            // getNextTask() will pick this task again and startNextTask() gives it
                            // a new thread.
                            startDownloadData();// 未超过最大重试次数，重新下载
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Broadcasts after every tick, even when the loop threw.
            sendBrodcast();
        }
    };

    @Override
    public void onDestroy() {
        // Stops further ticks after the service ends; the floating view is removed as well.
        if (mTimer != null) {
            mTimer.cancel();
        }
        WanghaoAdFloatIconView.getInstanse(this).removeFloatAdView();
        super.onDestroy();
    }

}
