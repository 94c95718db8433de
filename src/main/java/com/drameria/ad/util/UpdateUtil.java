/*
 * Keeps a downloaded copy of this app's own newer package and asks the user to install it.
 * checkUpdate first clears a stale "downloaded" flag in the default shared preferences. It then
 * either shows the install dialog, rate-limited, or, on Wi-Fi, starts a background thread that
 * queries the update endpoint, downloads the package and sets the flag on success. download writes
 * to a .temp file and renames it, keeping it only if it passes WanghaoAdView.isOK2apk and
 * isSignedLikeInstalledApp. The dialog's button hands the fixed package path to installAPK.
 */
package com.drameria.ad.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drameria.ad.WanghaoAdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class UpdateUtil {
    /**
     * 检测更新
     */
    public static void checkUpdate(final Activity context) {
        // Two keys in these preferences drive the flow: _update_app_downloaded marks a checked
        // package at apkFile's path, and _update_app_tip_last_time holds the last prompt time in
        // milliseconds.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // A downloaded package that is gone, or older than the app's last install (so already
        // installed), no longer counts as downloaded, and the checks run again.
        File apkFile = new File(AdManager.getAPKDirPath(context) + context.getPackageName() + ".apk");
        try {
            if (spf.getBoolean("_update_app_downloaded", false) && (!apkFile.exists() || context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime > apkFile.lastModified())) {
                spf.edit().putBoolean("_update_app_downloaded", false).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the flag is left as it was and the code below still
            // runs.
            e.printStackTrace();
        }
        // While a package waits to be installed, no further checks run. The install prompt is
        // rate-limited instead: with a 5 * 60 * 1000 = 300000 ms gap, it appears at most once
        // every five minutes.
        if (spf.getBoolean("_update_app_downloaded", false)) {
            long lastTipTime = spf.getLong("_update_app_tip_last_time", 0);
            if ((System.currentTimeMillis() - lastTipTime) > 5 * 60 * 1000) {
                showInstalldDialog(context);
                spf.edit().putLong("_update_app_tip_last_time", System.currentTimeMillis()).commit();
            }
        } else {
            // Fetching and downloading happen only on Wi-Fi; on any other connection this call
            // does nothing.
            if (WanghaoNetworkUtil.isWifiConnected(context)) {
                // Network and file work run off the calling thread; the flag is written from this
                // thread with commit once the download is accepted.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            File cacheFile = new File(AdManager.getCacheDirPath(context) + "updateapp.json");
                            // The server is asked again only when updateapp.json is missing or
                            // older than 24 * 60 * 60 * 1000 = 86400000 ms, one day; with a fresh
                            // file nothing is fetched or downloaded in this run.
                            if (cacheFile == null || !cacheFile.exists()
                                    || ((System.currentTimeMillis() - cacheFile.lastModified()) > 24 * 60 * 60 * 1000)) {
                                PackageManager pm = context.getPackageManager();
                                PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
                                String version = packInfo.versionName;
                                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                                        PackageManager.GET_META_DATA);
                                // If metaData is null this line throws, and the outer catch ends
                                // the run with only a stack trace.
                                String appChannel = appInfo.metaData.getString("UMENG_CHANNEL");
                                String appName = appInfo.loadLabel(pm).toString();
                                // The four pairs are URL-encoded as utf-8 and appended to
                                // AD_UPDATE_APP_URL; requestAndCacheData also gets the path of
                                // updateapp.json, the same file whose age gates this block.
                                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                params.add(new BasicNameValuePair("packageName", context.getPackageName()));
                                params.add(new BasicNameValuePair("appName", appName));
                                params.add(new BasicNameValuePair("appChannel", appChannel));
                                params.add(new BasicNameValuePair("version", version));
                                String content = AdDataManager
                                        .requestAndCacheData(
                                                context,
                                                AdManager.AD_UPDATE_APP_URL
                                                        + AdDataManager.makeEncodeUrlFromList(params, "utf-8"),
                                                AdManager.getCacheDirPath(context) + "updateapp.json").toString();
                                if (!TextUtils.isEmpty(content)) {
                                    JSONObject result = new JSONObject(content);
                                    if (result.has("status")) {
                                        int status = result.getInt("status");
                                        // Only a positive status leads to a download of url; a
                                        // zero, negative or missing status leaves the flag unset.
                                        if (status > 0) {
                                            String url = result.getString("url");
                                            String savePath = apkFile.getPath();
                                            // The package goes to the same path that the stale
                                            // check and the install dialog use.
                                            boolean isSuccess = download(context, url, savePath);
                                            if (isSuccess) {
                                                // 缓存成功
                                                spf.edit().putBoolean("_update_app_downloaded", true)
                                                        .commit();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Inflates the jfdialog_tips layout by name through ResourcesUtil, fills its dianjoy_tip_text
     * view, and shows a dialog whose single button dismisses it and starts installation.
     */
    static void showInstalldDialog(final Activity context) {
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(ResourcesUtil.getLayoutId(context, "jfdialog_tips"), null);
        ((TextView) view.findViewById(ResourcesUtil.getViewId(context, "dianjoy_tip_text")))
                .setText("已经为您准备好了最新版本的安装包，请安装最新版本以体验更多新特性。");
        new AlertDialog.Builder(context)
                .setTitle("温馨提示")
                .setView(view)
                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The path is built the same way as apkFile in checkUpdate, so the two
                        // must change together.
                        installAPK(context, AdManager.getAPKDirPath(context) + context.getPackageName() + ".apk");
                    }
                }).show();
    }

    /**
     * Returns true only when the response is HTTP 200, the whole body is copied, and the saved
     * file passes both checks. Exceptions and non-200 responses return false, and a file that
     * fails the checks is deleted.
     */
    static boolean download(Context context, String httpUrl, String savePath) {
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // 临时下载文件
        File tempFile = new File(savePath + ".temp");
        try {
            URL url = new URL(httpUrl);
            // 设置自动处理重定向
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // A stalled connect or read ends the download after 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The length is only printed; an unknown length of -1 does not stop the copy,
                // which runs until the stream ends.
                int fileTotalSize = conn.getContentLength();// 根据响应获取文件大小
                System.out.println("获得下载文件大小=====》" + fileTotalSize);
                // Passing false overwrites any earlier temp file from its start.
                out = new BufferedOutputStream(new FileOutputStream(tempFile, false)); // 不支持断点续传
                in = new BufferedInputStream(conn.getInputStream());
                // Copies in 4096-byte chunks; readLen is the count actually read, so a short last
                // chunk writes only that many bytes.
                byte[] buffer = new byte[4096];
                int readLen = 0;
                while ((readLen = in.read(buffer)) != -1) {
                    out.write(buffer, 0, readLen);
                }
                System.out.println("下载成功，重命名......");
                File saveFile = new File(savePath);
                tempFile.renameTo(saveFile);
                out.flush();
                // Both checks read the file at savePath, after the rename.
                boolean isOK = WanghaoAdView.isOK2apk(context, savePath)
                        && isSignedLikeInstalledApp(context, savePath);
                if (isOK) {
                    return true;
                }
                saveFile.delete();
            } else {
                System.out.println("网络连接失败");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭输入 输出流通道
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
        return false;
    }

    /**
     * Accepts the archive only if it declares this app's own package name and its signature array
     * equals the installed app's, element by element and in order. A null archive info, an empty
     * signature list or a failed lookup yields false.
     */
    private static boolean isSignedLikeInstalledApp(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the file with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    static void installAPK(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
