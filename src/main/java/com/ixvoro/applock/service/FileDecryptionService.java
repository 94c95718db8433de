/*
 * Decrypts files in the background and reports progress in a notification. Each start command with
 * non-blank "fileInputPath" and "fileOutPath" extras queues a DecryptionThread on a thread pool.
 * The worker calls FileLockerUtil.decryOption and, on success, may delete the encrypted source. It
 * then posts a result text to the main-thread handler and sends a finish broadcast. The handler
 * numbers each result and appends it as an HTML paragraph to the static decryptionLog. It also
 * refreshes a notification whose tap opens ProgressActivity. Tasks the pool refuses go through the
 * same handler.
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
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvoro.applock.ProgressActivity;
import com.ixvoro.applock.R;
import com.ixvoro.applock.security.FileLockerUtil;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDecryptionService extends Service {
	/**
	 * Id 1 differs from the 0 used by FileEncryptionService, so the two notifications do not
	 * replace each other.
	 */
	protected static final int NOTIFICATION_ID = 1;
	private Notification notification;
	private NotificationManager manager;
	private SharedPreferences spf;
	private ExecutorService threadPool = null;
	private ArrayBlockingQueue<Runnable> workQueue;
	/**
	 * Static, so other classes can read it without binding. Each onCreate replaces it with a fresh
	 * buffer.
	 */
	public static StringBuffer decryptionLog = null;
	/**
	 * Static and never reset in onCreate, so the count keeps growing across service instances in
	 * the same process. It counts every reported task: successes, failures and rejections.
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
		decryptionLog = new StringBuffer();
		workQueue = new ArrayBlockingQueue<Runnable>(100);
		// Up to 5 threads run first, then tasks wait in the 100-slot queue. Only when the queue is
		// full are extra threads added, up to 50. With 50 running and 100 queued, the 151st
		// pending task is rejected.
		threadPool = new ThreadPoolExecutor(5, 50, 60, TimeUnit.SECONDS,
				workQueue, new FileRejectedExecutionHandler());
		notification = new Notification(android.R.drawable.stat_sys_download,
				getString(R.string.mystr_1381326610375),
				System.currentTimeMillis());
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.notifiction_progress_item);
		notification.contentView.setTextViewText(R.id.task_title,
				getString(R.string.mystr_1381326610921));
		notification.contentView.setTextViewText(R.id.total_count,
				getString(R.string.mystr_1381326609828));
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
			Toast.makeText(this, "开始解密", Toast.LENGTH_SHORT).show();
			String fileInputPath = intent.getStringExtra("fileInputPath");
			String fileOutPath = intent.getStringExtra("fileOutPath");
			Log.i("WH", "de get :" + fileInputPath);

			// Both paths must be non-blank; otherwise the command only shows the toast.
			if (fileInputPath != null && !fileInputPath.trim().equals("")
					&& fileOutPath != null && !fileOutPath.trim().equals("")) {
				threadPool.execute(new DecryptionThread(fileInputPath, fileOutPath));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// On destroy the notification switches to the done icon and shows the final total.
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.contentView.setTextViewText(R.id.task_title,
				getString(R.string.mystr_1381326610921));
		notification.contentView.setTextViewText(R.id.total_count, "已经解密"
				+ m_totalCount + getString(R.string.mystr_1381326604144));
		manager.notify(NOTIFICATION_ID, notification);
		// shutdown lets running and queued tasks finish but accepts no new ones.
		threadPool.shutdown();
		super.onDestroy();
	}

	// 拒绝加入线程池的任务
	private class FileRejectedExecutionHandler implements
			RejectedExecutionHandler {

		/**
		 * The cast holds because onStartCommand submits only DecryptionThread instances. A
		 * rejection is counted and logged like any other result.
		 */
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			handler.sendMessage(handler.obtainMessage(0, getString(R.string.mystr_1381326609391)
					+ ((DecryptionThread) r).fileInputPath + getString(R.string.mystr_1381326599226)));
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, the main
	 * thread. So the counter, log and notification updates from all workers run one at a time
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_totalCount++;
			// Each entry looks like "<p><span style=...>N></span>text</p>", with N the running
			// count.
			decryptionLog.append("<p><span style=\"color:#FF0000;\">")
					.append(m_totalCount).append("></span>")
					.append(msg.obj.toString()).append("</p>");
			notification.contentView.setTextViewText(R.id.task_title,
					getString(R.string.mystr_1381326610921));
			notification.contentView.setTextViewText(R.id.total_count, "已经解密"
					+ m_totalCount + getString(R.string.mystr_1381326604144));
			manager.notify(NOTIFICATION_ID, notification);
		}
	};

	// 文件解密线程
	private class DecryptionThread implements Runnable {
		private String fileInputPath;
		private String fileOutPath;

		public DecryptionThread(String fileInputPath, String fileOutPath) {
			this.fileInputPath = fileInputPath;
			this.fileOutPath = fileOutPath;
		}

		public void run() {
			Log.i("WH", "de run:" + fileInputPath);
			// If an exception is thrown, isSuccess stays false, so the else branch replaces this
			// exception text with the generic failure text.
			Message msg = handler.obtainMessage();
			boolean isSuccess = false;
			try {
				isSuccess = FileLockerUtil
						.decryOption(fileInputPath, fileOutPath);
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj = e.getMessage();
			}
			if (isSuccess) {
				msg.obj = getString(R.string.mystr_1381326609391)
						+ fileInputPath + ",解密成功 ，解密后文件名为：" + fileOutPath;
				// The source is deleted only after a successful decryption and only when the
				// preference is on. The boolean returned by delete is not checked.
				if (spf.getBoolean("auto_delete_original_encryfile", false)) {
					try {
						File file = new File(fileInputPath);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				msg.obj = getString(R.string.mystr_1381326609391)
						+ fileInputPath + getString(R.string.mystr_1381326599226);
			}

			handler.sendMessage(msg);

			// This broadcast goes out after every task, whether it succeeded or failed, and after
			// the result message has been queued.
			FileDecryptionService.this
					.sendBroadcast(new Intent(
							"com.drameria.szhuoweiwannengjiami.FileLockerMainActivity.finish_action"));
		}
	}
}
