/*
 * Downloads APK files for advertised apps in the background, shows a progress notification per
 * download and opens the package installer when one finishes. Intents carry an op_type that adds,
 * deletes, refreshes or installs a task, or shows a float icon. Added apps become AppTask entries
 * in tempTaskList, each with its own AppDownloadThread, and a new one starts only while fewer than
 * MAX_DONWLOAD_TASK_COUNT report downloading. An 800 ms Timer posts to downloadProgressHandler,
 * which updates notifications, handles finished or exhausted tasks and fills free slots.
 * sendBrodcast publishes a snapshot of taskList for listeners of
 * DSERVICE_AD_DOWNLOAD_INTENT_ACTION.
 */
package com.drameria.ad;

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
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.ixvoro.applock.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class WanghaoAdDownloadService extends Service {
	public  static final String DSERVICE_AD_DOWNLOAD_INTENT_ACTION="com.drameria.ad.download.message";
	/**
	 * Intent extra key for the operation; a missing extra is treated as OP_REFRESH.
	 */
	public  static final String OP_TYPE="op_type";
	public  static final int OP_ADD=0;
	public  static final int OP_DEL=1;
	public  static final int OP_PAUSE=2;
	public  static final int OP_REFRESH=3;
	public  static final int OP_INSTALL=4;
	public static final int OP_OPEN_ALL = 5;
	public static final int OP_SHOW_OFFERWALL_ICON=11;
	
	
	/**
	 * Lifecycle: WAITING when queued or given a new thread, ING while the thread runs, SUCCESS
	 * after the rename, FAILED on a non-200 reply or any exception.
	 */
	public static final int DOWNLOADSTATUS_DEFAULT=0;
	public static final int DOWNLOADSTATUS_ING=1;
	public static final int DOWNLOADSTATUS_SUCCESS=2;
	public static final int DOWNLOADSTATUS_FAILED=3;
	public static final int DOWNLOADSTATUS_WAITING=4;
	/**
	 * A FAILED task is picked again while retryCount is below 5; at 5 the handler drops it with a
	 * toast.
	 */
	public static final int MAX_RETRY_COUNT=5;
	public static final int MAX_DONWLOAD_TASK_COUNT=3;
	private SharedPreferences spf;
	/**
	 * Static counter; each task takes two consecutive ids, e.g. from 88 the progress notification
	 * gets 89 and the install notification 90.
	 */
	protected static int NOTIFICATION_ID=88;
	private NotificationManager manager;
/**
 * Recomputed from ING statuses in startDownloadData, then bumped by startNextTask for the task it
 * starts.
 */
private int downloadingCount=0;
	/**
	 * Keyed by app name in insertion order, so getNextTask favours the earliest queued eligible
	 * task.
	 */
	private Map<String, AppTask> tempTaskList = new LinkedHashMap<String, AppTask>();//正在下载，包括等待
	/**
	 * Entries are copied in by the progress handler and are removed only by OP_DEL, so broadcasts
	 * keep listing finished and failed tasks.
	 */
	private Map<String, AppTask> taskList = new ConcurrentHashMap<String, AppTask>();//一次性显示在页面上的下载条目，定时器线程也读取
	@Override
	public IBinder onBind(Intent intent) {
		// No binding; the service is driven only through startService intents.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		spf=PreferenceManager.getDefaultSharedPreferences(this);
		MobclickAgent.onError(this);//统计
	}
	
	
	
	
	//定时器 搜索等待的，延迟，或重试的任务 
		public Timer mTimer = null;
		public TimerTask mTask = null;
		/**
		 * Bound to the thread that constructs the service, so notification updates, toasts and
		 * startActivity run there rather than on the timer thread.
		 */
		public Handler downloadProgressHandler = new Handler() {
			public void handleMessage(Message msg) {
				Iterator<String> iter = tempTaskList.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					AppTask dTask = tempTaskList.get(key);
					taskList.put(dTask.getName(), dTask);
						// Multiplying by 1.0 forces floating division, e.g. 512000 of 2048000
						// bytes gives 0.25 * 100 = 25.
						int jindu = (int) ((dTask.downloadThread.downloadedSize / (dTask.downloadThread.fileTotalSize * 1.0)) * 100);
						dTask.notification.contentView.setProgressBar(R.id.mBar, 100, jindu, false);
						// The text stops at 99% so 100 appears only through the completion
						// notification.
						dTask.notification.contentView.setTextViewText(R.id.jindu, "已下载" + (jindu == 100 ? 99 : jindu) + "%");
						manager.notify(dTask.notificationId, dTask.notification);
						dTask.downloadProgress = jindu;
						// Both checks are needed: all bytes can be read before the thread renames
						// the file and sets SUCCESS, in which case the next tick finishes the job.
						if (jindu == 100&&dTask.downloadStatus==DOWNLOADSTATUS_SUCCESS) {
							Notification notification = new Notification(android.R.drawable.stat_sys_download_done, dTask.name + "下载完成", System.currentTimeMillis());
							notification.flags = Notification.FLAG_ONGOING_EVENT; // 常驻通知
							notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动去除通知条
							Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							notificationIntent.setDataAndType(Uri.fromFile(new File(dTask.getFilePath())), "application/vnd.android.package-archive");
							PendingIntent contentItent = PendingIntent.getActivity(WanghaoAdDownloadService.this, 0, notificationIntent, 0);
							notification.setLatestEventInfo(WanghaoAdDownloadService.this,dTask.name + "  下载完成，点击安装", null, contentItent);
							manager.notify(dTask.notificationSuccessId, notification);
							manager.cancel(dTask.notificationId);//移除进度条通知条目
								
							// Besides the tappable notification, the installer is opened straight
							// away.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(Uri.fromFile(new File(dTask.getFilePath())), "application/vnd.android.package-archive");
							startActivity(intent);
							// Removing through the iterator avoids a
							// ConcurrentModificationException; startDownloadData only reads
							// tempTaskList, so this loop can continue afterwards.
							iter.remove();
							dTask.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
							startDownloadData();
						}else{//未完成或下载失败或未启动
							if (dTask.downloadStatus == DOWNLOADSTATUS_FAILED) {
								// A FAILED task with retries left stays in the map and getNextTask
								// selects it again.
								if (dTask.retryCount >= MAX_RETRY_COUNT) {
									Toast.makeText(WanghaoAdDownloadService.this, dTask.name + "下载失败!", Toast.LENGTH_LONG).show();
									iter.remove();//删除失败任务
									dTask.setDownloadStatus(DOWNLOADSTATUS_FAILED);
									startDownloadData();
									continue;
								}
							}
						}
				}
				sendBrodcast();
			};
		};
		
		/**
		 * Starts at most one task per call and does nothing when getNextTask finds none.
		 */
		void startNextTask() {
			synchronized (tempTaskList) {
				String data = getNextTask();
				if (data != null && !data.trim().equals("")) {
					AppTask task = tempTaskList.get(data);
					if (task.getDownloadStatus() == DOWNLOADSTATUS_FAILED) {
						// A Thread can be started only once, so a retry needs a new thread; its
						// constructor resets the status to WAITING.
						task.downloadThread = new AppDownloadThread(task);// 失败重试，用新的下载线程
					}
					task.downloadThread.start();
					downloadingCount++;
				}
			}
		}
		/**
		 * 获得下一个要启动的任务（状态为等待或重试等待的中最靠前的一条任务）
		 */
		private String getNextTask() {
			// Returns dTask.name, which equals the map key because startDownloadData stores each
			// task under its name.
			Iterator<String> iter = tempTaskList.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					AppTask dTask = tempTaskList.get(key);
					switch (dTask.getDownloadStatus()) {
					case DOWNLOADSTATUS_DEFAULT:
						return dTask.name;
					case DOWNLOADSTATUS_FAILED:
						if (dTask.getRetryCount() < MAX_RETRY_COUNT) {
							return dTask.name;
						}
						break;
					case DOWNLOADSTATUS_WAITING:
						return dTask.name;
					default:
						break;
					}
				}
			return null;
		}
		/**
		 * The whole dispatch sits in one try, so a null intent or a bad extra is only logged.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
				try{
					int opType = intent.getIntExtra(OP_TYPE, OP_REFRESH);
					switch (opType) {
					case OP_ADD:
						try {
							AdAppEntity data = (AdAppEntity)intent.getSerializableExtra("data");
							if (data != null) {
								// Names are the task keys, so a second request for an app already
								// queued only shows a toast.
								if (!tempTaskList.containsKey(data.getName())) {
									data.setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_WAITING);
									startDownloadData(data);
								}else{
									Toast.makeText(WanghaoAdDownloadService.this, data.getName()+" 正在下载。。。", Toast.LENGTH_LONG).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case OP_DEL:
						try {
							AdAppEntity data = (AdAppEntity)intent.getSerializableExtra("data");
							// Stops a running thread, clears both notifications and removes the
							// task from both maps; the broadcast and startNextTask then refresh
							// listeners and fill the freed slot.
							String key = data.getName();
							synchronized (tempTaskList) {
								if (key != null && !key.trim().equals("") && tempTaskList.containsKey(key)) {
									if(tempTaskList.get(key).getDownloadStatus()==DOWNLOADSTATUS_ING){
										tempTaskList.get(key).downloadThread.cancleDownload();
									}
									manager.cancel(tempTaskList.get(key).notificationId);
									manager.cancel(tempTaskList.get(key).notificationSuccessId);
									taskList.remove(key);
									tempTaskList.remove(key);
								}
							}
							sendBrodcast();
							startNextTask();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case OP_REFRESH:
						sendBrodcast();
						break;
					case OP_INSTALL:
						try {
							AdAppEntity data = (AdAppEntity) intent.getSerializableExtra("data");
							if (data != null) {
								// Goes through the same path as OP_ADD but without the duplicate
								// check; if the APK already exists the installer opens instead.
								startDownloadData(data);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case OP_SHOW_OFFERWALL_ICON:
						// Shown only when the preference "online_value" is true; it defaults to
						// false.
						if(spf.getBoolean("online_value", false)){
							WanghaoAdFloatIconView.getInstanse(this).showFloatIconView();
						}
						break;
					default:
						break;
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			return super.onStartCommand(intent, flags, startId);
		}
		/**
		 * Called from both the main thread and the timer thread.
		 */
		private void sendBrodcast() {
			Intent intent = new Intent(DSERVICE_AD_DOWNLOAD_INTENT_ACTION);
			Map<String, AdAppEntity> tasks = new HashMap<String, AdAppEntity>();
			Iterator<String> iter = taskList.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					AppTask task = taskList.get(key);
					// AppTask is a non-static inner class that holds the service, which is not
					// Serializable, so each task is copied into a plain AdAppEntity before going
					// into the extra.
					AdAppEntity data = new AdAppEntity(task.getName(),task.getJianjie(),task.getIcon_path(),task.getUrl(),task.getAdType(),
							task.getClick_count(),task.getDing_count(),task.getDownloadStatus(),task.getDownloadProgress(),task.getRetryCount());
					tasks.put(key, data);
				}

			WanghaoAdMyMapEntity taskMap = new WanghaoAdMyMapEntity(tasks);
			intent.putExtra("task", taskMap);
			sendBroadcast(intent);
		}
		/**
		 * Requires data.getFilePath() to be non-null; an existing file at that path skips the
		 * download and opens the installer.
		 */
		void startDownloadData(AdAppEntity data) {
			File apkFile=new File(data.getFilePath());
			if(apkFile.exists()){
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(installIntent);
				}else{
					Toast.makeText(WanghaoAdDownloadService.this, data.getName()+" 开始下载。。。", Toast.LENGTH_LONG).show();
					NOTIFICATION_ID++;
					AppTask downloadTask  = new AppTask();
					downloadTask.downloadStatus=WanghaoAdDownloadService.DOWNLOADSTATUS_WAITING;
					downloadTask.name=data.getName();
					downloadTask.url = data.getUrl();
					downloadTask.setFilePath(data.getFilePath());
					System.out.println(downloadTask.getFilePath()+",url="+downloadTask.url);
					downloadTask.notificationId=NOTIFICATION_ID;
					downloadTask.notificationSuccessId=++NOTIFICATION_ID;
					downloadTask.notification = new Notification(android.R.drawable.stat_sys_download, downloadTask.name + "开始下载.....", System.currentTimeMillis());
					downloadTask.notification.icon = android.R.drawable.stat_sys_download;
					downloadTask.notification.flags =Notification.FLAG_ONGOING_EVENT; // 常驻通知
					downloadTask.notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动去除通知条
					downloadTask.notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.wanghao_ad_notifaction_progress);
					downloadTask.notification.contentView.setProgressBar(R.id.mBar, 100, 0, false);
					downloadTask.notification.contentView.setTextViewText(R.id.jindu, "0%");
					downloadTask.notification.contentView.setTextViewText(R.id.name, downloadTask.name);
					// The thread is created here but started later by startNextTask.
					downloadTask.downloadThread = new AppDownloadThread(downloadTask);
					
					tempTaskList.put(downloadTask.name, downloadTask);
					manager.notify(downloadTask.notificationId, downloadTask.notification);
					startDownloadData();
				}
		}
		/**
		 * Recounts running tasks from scratch; at the limit it only logs, otherwise it starts one
		 * task and makes sure the timer runs.
		 */
		synchronized void startDownloadData() {
			downloadingCount=0;
			Iterator<String> iter = tempTaskList.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					AppTask dTask = tempTaskList.get(key);
					if(dTask.getDownloadStatus()==DOWNLOADSTATUS_ING){
						downloadingCount++;
					}
				}
				//正在下载的任务数达到上限时排队
			if(downloadingCount>=MAX_DONWLOAD_TASK_COUNT){
				System.out.println("任务队列已满，请排队.......共有任务数："+tempTaskList.size());
			}else{
				startNextTask();
				System.out.println("<=========启动新任务=======>共有任务数："+tempTaskList.size());
				// The timer is created lazily, fires immediately, then every 800 ms, until stopped
				// below.
				if (mTimer == null) {
					mTimer = new Timer();
					mTask = new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							downloadProgressHandler.sendMessage(msg);
							// With the handler's own call, each tick produces two broadcasts.
							sendBrodcast();
						}
					};
					mTimer.schedule(mTask, 0, 800);
				}
				// The count includes any task just started, so the timer stops only when nothing
				// is running and nothing eligible was left to start; a later call recreates it.
				if (downloadingCount == 0) {
					mTimer.cancel();
					mTask.cancel();
					mTask = null;
					mTimer = null;
				}
			}
			
		}

	/**
	 * Adds the runtime state of one download: its thread, its progress notification and the ids of
	 * both notifications.
	 */
	class AppTask extends AdAppEntity {
		private static final long serialVersionUID = 1L;

		AppDownloadThread downloadThread;
		Notification notification;
		int notificationId;// 构建下载通知条所需
		int notificationSuccessId;// 构建安装通知条所需
	}

	/**
	 * Performs one download attempt; cancellation clears isContinue, which is checked between
	 * 4096-byte reads.
	 */
	class AppDownloadThread extends Thread {
		/**
		 * Written by this thread and read by the progress handler on each tick.
		 */
		int downloadedSize = 0;// 下载的文件大小
		int fileTotalSize;// 下载文件总大小
		File tempFile = null;// 下载中的临时文件
		boolean isContinue = true;
		AppTask appTask;
		public AppDownloadThread(AppTask task) {
			this.appTask = task;
			// Data lands in the temp file and reaches filePath only after a complete read, so the
			// exists check in startDownloadData sees only finished files.
			tempFile = new File(appTask.getFilePath() + ".temp");
			appTask.downloadStatus=DOWNLOADSTATUS_WAITING;
			isContinue = true;
		}

		public void cancleDownload() {
			isContinue = false;
		}

		@Override
		public void run() {
			super.run();
			HttpURLConnection conn = null;
			BufferedOutputStream out = null;
			BufferedInputStream in = null;
			try {
				appTask.downloadStatus=DOWNLOADSTATUS_ING;
				URL url = new URL(appTask.url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				// A non-200 reply counts as a failed attempt and uses up one retry.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					appTask.retryCount++;
					 appTask.downloadStatus=DOWNLOADSTATUS_FAILED;
					System.out.println("网络连接失败");
					return;// 结束
				} else {
					// getContentLength returns -1 when the server sends no length.
					fileTotalSize = conn.getContentLength();
					System.out.println("获得下载文件大小=====》"+fileTotalSize);
					// Opened with append false, so every retry starts again from zero bytes.
					out = new BufferedOutputStream(new FileOutputStream(tempFile, false));
					in = new BufferedInputStream(conn.getInputStream());
					byte[] buffer = new byte[4096];
					int readSize = 0;
					while (isContinue && (readSize = in.read(buffer)) != -1) {
						out.write(buffer, 0, readSize);
						downloadedSize = downloadedSize + readSize;
					}
					if (!isContinue) {
						return;// 已取消，不保存未完成的文件
					}
					if (fileTotalSize < 0) {
						fileTotalSize = downloadedSize;// 服务器未给出文件大小，以实际下载的大小为准
					}
					// Pushes buffered bytes to the temp file before it is renamed.
					out.flush();
					System.out.println("下载成功，重命名......");
					File downloadFile = new File(appTask.getFilePath());
					tempFile.renameTo(downloadFile);
					appTask.downloadStatus=DOWNLOADSTATUS_SUCCESS;
				}
			} catch (Exception e) {
				 // Any exception, including an I/O error mid-stream, marks the task FAILED and
				 // counts a retry.
				 appTask.downloadStatus=DOWNLOADSTATUS_FAILED;
					appTask.retryCount++;
				e.printStackTrace();
			} finally {
				
				// Runs on every path, including the early returns, so streams and the connection
				// are always released.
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
				if(conn!=null){
					conn.disconnect();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		for (AppTask task : tempTaskList.values()) {
			task.downloadThread.cancleDownload();
		}
		WanghaoAdFloatIconView.getInstanse(this).removeFloatAdView();
		super.onDestroy();
	}
}
