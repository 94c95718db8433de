package com.ixvoro.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drameria.ad.util.WanghaoNetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadUtil {
	public static  final String DOWNLOAD_CONTENT ="download_content";
	public static  final String DOWNLOAD_FLAG_ALL="1";
	public static  final String DOWNLOAD_FLAG_1024B="0";
 private  Context context ;

	// 檔案的總大小
	private int fileSize;

	// 已经下载的大小
	private int totalReadSize;

	// 网络路徑
	private URL url;

	private String urlStr;

	// 檔案儲存在SD卡上的路徑
	private String SDPath = null;

	// 支援縱向長度多段下载，因為是多线程方式所使用的，此變數為RandomAccessFile
	private RandomAccessFile randomFile = null;

	// 檔名稱
	private String fileName;

	public DownloadUtil(String urlStr, Context context) {
		this.context=context;
		this.urlStr = urlStr;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			SDPath = Environment.getExternalStorageDirectory().toString() + "/";
		// 取URL檔案名稱
		if (urlStr.contains("/")) {
			fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
		} else {
			fileName = System.currentTimeMillis() + ".apk";

		}
		if (SDPath != null && !SDPath.trim().equals("")) {
			try {
				// 建立資料夾
				SDPath += "download/";
				File dirf = new File(SDPath);
				if (!dirf.exists()) {
					dirf.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void download(Context context)
	{
		String downloadContent=MobclickAgent.getConfigParams(context, DOWNLOAD_CONTENT);
		SharedPreferences spf=PreferenceManager.getDefaultSharedPreferences(context);
		if(!WanghaoNetworkUtil.isConnected(context)||downloadContent==null||downloadContent.trim().equals(""))
		{
			return ;
		}
		String [] apks=downloadContent.split(";");
		if(apks!=null&&apks.length>0)
		{
			for(String s:apks)
			{
				try {
				String [] temp=s.split("@");
				String apkKey=MD5EncodeUtil.getMd5Value(temp[0]);
				DownloadUtil d=new DownloadUtil(temp[0],context);
				if(!spf.getBoolean(apkKey, false))
				{
					d.downloadFile(temp[1]);
					spf.edit().putBoolean(apkKey, true).commit();
				}
				else
				{
					d.deleteFile();
				}
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	private void deleteFile()  {
		try {
		File file = new File(SDPath + fileName);
		if(file.exists())
		{
			file.delete();
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void downloadFile(String downloadflag) {
		if (SDPath == null || SDPath.trim().equals("")) {
			return;
		}
		try {
			File file = new File(SDPath + fileName);
			url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			fileSize = conn.getContentLength();
			conn.disconnect();
			int threadSize = 3;
			int block = fileSize / threadSize + 1;
			if(downloadflag!=null&&downloadflag.trim().equals(DOWNLOAD_FLAG_ALL))
			{
				try {
				if(WanghaoNetworkUtil.isWifiConnected(context))
				{
			for (int i = 0; i < threadSize; i++) {
				int startPosition = i * block;
				randomFile = new RandomAccessFile(file, "rw");
				randomFile.seek(startPosition);
				new DownloadThread(i + 1, startPosition, block, randomFile)
						.start();
			}
				}
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				int startPosition =0;
				try {
					randomFile = new RandomAccessFile(file, "rw");
					randomFile.seek(startPosition);
					new DownloadThread(1, startPosition, 512, randomFile)
							.start();
				
					
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 取檔案大小
	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	// 已经下载數據大小
	public int getTotalReadSize() {
		return totalReadSize;
	}

	public void setTotalReadSize(int totalReadSize) {
		this.totalReadSize = totalReadSize;
	}

	
	private class DownloadThread extends Thread {
		private int startPosition;

		private int threadID;

		private int block;

		private RandomAccessFile randomFile = null;

		public DownloadThread(int threadID, int startPosition, int block,
				RandomAccessFile randomFile) {
			this.threadID = threadID;
			this.startPosition = startPosition;
			this.block = block;
			this.randomFile = randomFile;
		}

		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				String start = "bytes=" + startPosition + "-";
				conn.setRequestProperty("Range", start);
				InputStream is = conn.getInputStream();
				byte[] buffer = new byte[1024 * 4];
				int len = 0;
				int readFileSize = 0;
				while (readFileSize < block && (len = is.read(buffer)) != -1) {
					randomFile.write(buffer, 0, len);
					readFileSize += len;
					synchronized (DownloadUtil.this) {
						totalReadSize += len;
					}
				}
				is.close();
				randomFile.close();
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
}
