/*
 * Encrypts files in the background, mirroring the decryption service but with its own notification
 * and log. Each start command with non-blank input and output path extras queues an
 * EncryptionThread on a bounded thread pool. The worker calls FileLockerUtil.encryOption and, if
 * "auto_delete_original_file" is set, deletes the plain source after success. It then hands a
 * result string to a main-thread handler and broadcasts a finish action. The handler keeps a
 * static count and an HTML log in encryptionLog, and refreshes a notification that opens
 * ProgressActivity. Rejected tasks are reported through the same handler.
 */
package com.ixvoro.applock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvoro.applock.ProgressActivity;
import com.ixvoro.applock.R;
import com.ixvoro.applock.security.FileLockerUtil;
import com.ixvoro.applock.util.Logger;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileEncryptionService extends Service {
	/**
	 * Id 0, kept apart from FileDecryptionService's 1 so both progress notifications can be shown
	 * together.
	 */
	protected static final int NOTIFICATION_ID = 0;
	private Notification notification;
	private SharedPreferences spf;
	private NotificationManager manager;
	private ExecutorService threadPool = null;
	BlockingQueue<Runnable> workQueue = null;
	/**
	 * Public static so other classes can read results without binding. A new buffer is created in
	 * each onCreate, so earlier entries are dropped.
	 */
	public static StringBuffer encryptionLog = null;
	/**
	 * This count is not reset when the service is recreated. It also counts failed and rejected
	 * tasks, because the handler increments it for every message.
	 */
	private static int m_totalCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spf = PreferenceManager.getDefaultSharedPreferences(this);
		workQueue = new ArrayBlockingQueue<Runnable>(100);
		encryptionLog = new StringBuffer();
		// At most 5 core threads. Extra tasks queue up to 100, and only then grow the pool toward
		// 50. Once 150 tasks are pending, the next is passed to FileRejectedExecutionHandler.
		threadPool = new ThreadPoolExecutor(5, 50, 60, TimeUnit.SECONDS,
				workQueue, new FileRejectedExecutionHandler());
		notification = new Notification(android.R.drawable.stat_sys_download,
				getString(R.string.mystr_1381326600319),
				System.currentTimeMillis());
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.notifiction_progress_item);
		notification.contentView.setTextViewText(R.id.task_title,
				getString(R.string.mystr_1381326605019));
		notification.contentView.setTextViewText(R.id.total_count,
				getString(R.string.mystr_1381326606112));
		Intent intent = new Intent(this, ProgressActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.contentIntent = contentIntent;
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);
		try {
			Toast.makeText(this, "开始加密", Toast.LENGTH_SHORT).show();
			String fileInputPath = intent.getStringExtra("fileInputPath");
			String fileOutPath = intent.getStringExtra("fileOutPath");
			Logger.i("en get :" + fileInputPath + "       " + fileOutPath);
			// A missing or blank path skips the task without any report beyond the start toast.
			if (fileInputPath != null && !fileInputPath.trim().equals("")
					&& fileOutPath != null && !fileOutPath.trim().equals("")) {
				threadPool.execute(new EncryptionThread(fileInputPath,
						fileOutPath));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the default Service start mode for this call.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The final state keeps the last count with the done icon, so the notification stays after
		// the service stops.
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.contentView.setTextViewText(R.id.task_title,
				getString(R.string.mystr_1381326605019));
		notification.contentView.setTextViewText(R.id.total_count, "已经加密"
				+ m_totalCount + getString(R.string.mystr_1381326604144));
		manager.notify(NOTIFICATION_ID, notification);
		// Queued encryptions still run after shutdown. Their handler messages update this
		// notification even after onDestroy has posted its final total.
		threadPool.shutdown();
		super.onDestroy();
	}

	// 拒绝加入线程池的任务
	private class FileRejectedExecutionHandler implements
			RejectedExecutionHandler {

		/**
		 * Safe to cast, since only EncryptionThread objects are ever submitted in this class. The
		 * message uses the same failure suffix as an unsuccessful encryption.
		 */
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			handler.sendMessage(handler.obtainMessage(0, getString(R.string.mystr_1381326609391)
					+ ((EncryptionThread) r).fileInputPath + getString(R.string.mystr_1381326599663)));
		}

	}

	/**
	 * Bound to the main looper because the service is constructed on the main thread. Worker
	 * results are therefore serialized, and the static counter is changed from one thread only.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_totalCount++;
			// Entries are appended in the order messages arrive, which can differ from submission
			// order when several workers run at once.
			encryptionLog.append("<p><span style=\"color:#FF0000;\">")
					.append(m_totalCount).append("></span>")
					.append(msg.obj.toString()).append("</p>");
			notification.contentView.setTextViewText(R.id.task_title,
					getString(R.string.mystr_1381326605019));
			notification.contentView.setTextViewText(R.id.total_count, "已经加密"
					+ m_totalCount + getString(R.string.mystr_1381326604144));
			manager.notify(NOTIFICATION_ID, notification);
		}
	};

	// 文件加密线程
	private class EncryptionThread implements Runnable {
		private String fileInputPath;
		private String fileOutPath;

		public EncryptionThread(String fileInputPath, String fileOutPath) {
			this.fileInputPath = fileInputPath;
			this.fileOutPath = fileOutPath;
		}

		public void run() {
			Logger.i("de run:" + fileInputPath);
			// When encryOption throws, the exception text stored below is replaced by the else
			// branch, because isSuccess is still false.
			Message msg = handler.obtainMessage();

			boolean isSuccess = false;
			try {
				isSuccess = FileLockerUtil
						.encryOption(fileInputPath, fileOutPath);
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj = e.getMessage();
			}
			// The success text names both the source and the encrypted output path.
			if (isSuccess) {
				msg.obj = getString(R.string.mystr_1381326609391)
						+ fileInputPath + "，加密成功,加密后文件名为：" + fileOutPath;
				// 如果设置了加密成功后自动删除原文件，删除之
				if (spf.getBoolean("auto_delete_original_file", false)) {
					try {
						// Deletion happens only after encryOption reports success. A failed delete
						// leaves the original in place without any report.
						File file = new File(fileInputPath);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				msg.obj = getString(R.string.mystr_1381326609391)
						+ fileInputPath
						+ getString(R.string.mystr_1381326599663);
			}

			// The result is posted before the finish broadcast, so a receiver may act before the
			// handler has updated the log.
			handler.sendMessage(msg);

			FileEncryptionService.this
					.sendBroadcast(new Intent(
							"com.drameria.szhuoweiwannengjiami.FileLockerMainActivity.finish_action"));
		}
	}
}
