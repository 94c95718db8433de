/*
 * Decides whether the app counts as published, returning "true" or "false" as text, and caches a
 * positive answer in the default shared preferences. getPublishStatus first checks that cached
 * flag, then, depending on the strategy read from AppId, a launch counter or the days since a date
 * in the publishdate asset. Failing those, it starts a background POST whose "true" reply sets the
 * flag for later calls. The nested factories supply the device id sent with that request, which is
 * stored under PREFS_DEVICE_ID.
 */
package com.drameria.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drameria.ad.model.entity.AppId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PublishStatusUtil {
	private static int timeoutConnection = 25000;
	private static int timeoutSocket = 25000;
	public static final String PREFS_DEVICE_ID = "_device_id";
	public static final String PREFS_USE_TIMES = "_use_times";
	protected static final String PREFS_PUBLISH_STATUS = "_publish_status";
	protected static final String PREFS_LAST_USE_TIME = "_last_use_time";
	/**
	 * Shared by getPublishStatus, its worker thread and DeviceUuidFactory; both getPublishStatus
	 * and the factory constructor reassign it from their context before use.
	 */
	private static SharedPreferences prefs=null;
	private static int PUBLISH_DATE_AFTER = 10;//上架时间后的多少天后提交后台发布状态
	public static int USE_TIMES = 5;//应用使用次数,同一天使用多次算多次
	private static int USE_TIME_AFTER = 60;//同一天内,启动应用间隔时间小于该时间(分钟)则忽略(忽略的是使用次数,而不是忽略应用使用记录)
	/**
	 * Overwritten from AppId on each call that finds no cached flag, so the initial value only
	 * holds until then.
	 */
	public static int strategy=2;
	public static final int STRATEGY_ALL=0;//发布策略==使用频率+到达预设日期
	public static final int STRATEGY_USE_FREQUENCY=1;//使用频率(启动频率)
	public static final int STRATEGY_USER_COUNT=2;//使用人数(每天启动)
	public static final int STRATEGY_DATE=3;//发布日期
	public final static String ENCODING_UTF8 = "utf-8";
	public final static String ENCODING_GBK = "gbk";

	public static String getPublishStatus(final Context context,final String onlineParam){
		prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Once set, the flag short-circuits every later call; nothing in this class clears it.
		if (prefs.getBoolean(PREFS_PUBLISH_STATUS, false)){
			return "true";
		}else{
			AppId appid=new AppId(context);
			strategy=appid.publishStrategy;
			if(strategy==STRATEGY_ALL||strategy==STRATEGY_USE_FREQUENCY){
				// Defaults to now when no launch has been recorded, so the first call measures 0
				// minutes and is not counted. Example: a previous call 90 minutes ago gives 90 >
				// 60, so the counter goes up by one.
				long lastTime=prefs.getLong(PREFS_LAST_USE_TIME, System.currentTimeMillis());
				long diffTime=(System.currentTimeMillis()-lastTime)/(1000 * 60);
				if(diffTime>USE_TIME_AFTER){
					int useTimes=prefs.getInt(PREFS_USE_TIMES, 0);
					useTimes++;
					prefs.edit().putInt(PREFS_USE_TIMES, useTimes).commit();
				}
				// Needs more than USE_TIMES counted launches, so with 5 the sixth counted launch
				// sets the flag, both under PREFS_PUBLISH_STATUS and under the caller's key.
				if(prefs.getInt(PREFS_USE_TIMES, 0)>USE_TIMES){
					prefs.edit().putBoolean(PREFS_PUBLISH_STATUS, true).commit();
					prefs.edit().putBoolean(onlineParam, true).commit();
					return "true";
				}else{
					// The last-use time is refreshed on each call that reaches here, counted or
					// not, so the gap is measured from the previous call rather than the previous
					// counted one.
					prefs.edit().putLong(PREFS_LAST_USE_TIME, System.currentTimeMillis()).commit();
				}
			}
			// Under STRATEGY_ALL either test is enough, since the frequency check above and this
			// date check run independently.
			if((strategy==STRATEGY_ALL|| strategy==STRATEGY_DATE)&&getPublishStatusByDate(context)){
				prefs.edit().putBoolean(PREFS_PUBLISH_STATUS, true).commit();
				prefs.edit().putBoolean(onlineParam, true).commit();
				return "true";
			}
			// Skipped when offline. The thread runs after this method has already returned
			// "false", so a "true" reply only changes the result of later calls.
			if(WanghaoNetworkUtil.isConnected(context)){
				new Thread(){
					public void run() {
						try {
							PackageManager pm1 = context
									.getPackageManager();
							ApplicationInfo appInfo1 = pm1
									.getApplicationInfo(
											context.getPackageName(),
											PackageManager.GET_META_DATA);
							// Read from manifest meta-data and sent below joined to the package
							// name with an underscore.
							String appChannel = appInfo1.metaData
									.getString("UMENG_CHANNEL");
							String packageName = context
									.getPackageName();
							String name = appInfo1.loadLabel(
									pm1).toString();
							// 生成设备id
							String id;
							// Reuses a stored non-empty id so the same value goes out with each
							// request; otherwise one is created and stored.
							if(prefs.getString(PREFS_DEVICE_ID, null)!=null&&!prefs.getString(PREFS_DEVICE_ID, null).equals("")){
								id=prefs.getString(PREFS_DEVICE_ID, null);
							}else{
								DeviceUuidFactory dev = new DeviceUuidFactory(
										context);
								id = dev.getDeviceUuid();
								prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
							}

							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("appChannel",packageName+"_"+ appChannel));
							params.add(new BasicNameValuePair("appName", name));
							params.add(new BasicNameValuePair("deviceId", id));
							params.add(new BasicNameValuePair("posttime",System.currentTimeMillis() + ""));
							String publishStatus = doPost(
									AdManager.AD_PUBLISH_GET_URL, params,
									true);
							System.out.println("获取发布状态："+publishStatus);
							// Only a body equal to "true" after trimming counts; any other reply
							// or an exception leaves the flag unset, so the next call asks again.
							if (publishStatus != null&&publishStatus.trim().equals("true")) {
									prefs.edit().putBoolean(PREFS_PUBLISH_STATUS, true).commit();
									prefs.edit().putBoolean(onlineParam, true).commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			return "false";
		}
	}
	/**
	 * Passes PREFS_PUBLISH_STATUS as the caller key, so a positive result writes the same entry
	 * twice.
	 */
	public static String getPublishStatus(final Context context){
		return getPublishStatus(context,PREFS_PUBLISH_STATUS);
	}
	// 获取天数差
	public static int getDiffDays(String publish_date) {
		Date td1 = null;
		try {
			td1 = new SimpleDateFormat("yyyy-MM-dd")
					.parse(publish_date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		long lBeginTime = td1.getTime(); // 开始时间毫秒数
		Date td2 = new Date();
		long lEndTime = td2.getTime(); // 结束时间的毫秒数

		// The parsed date is local midnight and integer division truncates; for example, 36 hours
		// later gives 1, and a future date gives a negative count.
		int iDay = (int) ((lEndTime - lBeginTime) / (1000 * 3600 * 24)); // 相隔的天数
		System.out.println("publish_date=" + publish_date + ",iDay=" + iDay);
		return iDay;
	}
	//到达发布日期后提交后台发布状态（取消的话在本地assets文件夹下删除本文件publishdate）
	public static boolean getPublishStatusByDate(Context context){
		// Example: with a date 12 days back, 12 >= 10 returns true; at 9 days it returns false.
		return getDiffDays(getPublishDateFromAssets(context))>= PUBLISH_DATE_AFTER;
	}
	//获取AD_PUBLISH_DATE
	public static String getPublishDateFromAssets(Context context){
		try {
			InputStreamReader inputReader = new InputStreamReader( context.getAssets().open("publishdate"));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line="";
			String Result="";
			while((line = bufReader.readLine()) != null){
				Result += line;
			}
			// Lines are joined without separators and then trimmed, so the asset should hold a
			// single yyyy-MM-dd date.
			return Result.trim();
		} catch (Exception e) {
			 e.printStackTrace();
			 // When the asset is absent or unreadable, today's date is returned, which makes
			 // getDiffDays yield 0 and the date test fail.
			 return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}
	}

	/**
	 * Sends the pairs as a GBK-encoded form body with 25-second connect and read timeouts, and
	 * returns the response body as one string.
	 */
	public static String doPost(String url, List<BasicNameValuePair> p,
			boolean protocolHttpPost) throws Exception {
		// A null list is replaced with an empty one, so an empty form is posted.
		if (p == null){
			p = new ArrayList<BasicNameValuePair>(2);
		}
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(url);
		StringBuffer result = null;
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(p,
					ENCODING_GBK);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 becomes an exception, which the outer catch rewraps;
			// callers see only the message text.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new Exception("异常信息,DoPost请求状态："
						+ httpResponse.getStatusLine().getStatusCode());
			}
			BufferedReader bufferedReader = null;
			try {
				InputStream is = httpResponse.getEntity().getContent();
				result = new StringBuffer();
				result.append(convertStreamToString(is));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null){
					bufferedReader.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("DoPost异常信息：" + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Function:convert InputStream to String
	 * 
	 * @param is
	 * @return
	 */
	private static String convertStreamToString(InputStream is) {
		// Decodes with the default charset and drops line breaks, so a multi-line body comes back
		// as one joined line; the stream is closed in finally either way.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
			is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	// 生成唯一设备id
	final static class DeviceUuidFactory {
		private Context context;
		public UUID uuid;

		/**
		 * Resolves the id in this order: a UUID string already stored under PREFS_DEVICE_ID, then
		 * a name-based UUID of ANDROID_ID, then one made from the telephony device id, then a
		 * random UUID. A newly made value is written back to preferences.
		 */
		public DeviceUuidFactory(Context context) {
			this.context = context;
			
			if (uuid == null) {
				try {
					prefs=PreferenceManager.getDefaultSharedPreferences(context);
					// The class lock stops concurrent constructors from each generating and
					// storing a different id; the second one reads the value the first stored.
					synchronized (DeviceUuidFactory.class) {
						if (uuid == null) {
							final String id = prefs.getString(PREFS_DEVICE_ID, null);
							// UUID.fromString throws on a stored value that is not a UUID string;
							// the outer catch then leaves uuid null.
							if (id != null) {
								// Use the ids previously computed and stored in
								// the
								// prefs file
								uuid = UUID.fromString(id);
							} else {
								final String androidId = Settings.Secure.getString(
										context.getContentResolver(),
										Settings.Secure.ANDROID_ID);
								// Use the Android ID unless it's broken, in
								// which case fallback on deviceId,
								// unless it's not available, then fallback on a
								// random number which we store
								// to a prefs file
								try {
									// When ANDROID_ID equals this fixed string, the telephony
									// device id is used instead, and a null device id falls back
									// to a random UUID.
									if (!"9774d56d682e549c".equals(androidId)) {
										uuid = UUID.nameUUIDFromBytes(androidId
												.getBytes("utf8"));
									} else {
										final String deviceId = ((TelephonyManager) context
												.getSystemService(Context.TELEPHONY_SERVICE))
												.getDeviceId();
										uuid = deviceId != null ? UUID
												.nameUUIDFromBytes(deviceId
														.getBytes("utf8"))
												: UUID.randomUUID();
									}
								} catch (UnsupportedEncodingException e) {
									throw new RuntimeException(e);
								}
								// Write the value out to the prefs file
								prefs.edit().putString(PREFS_DEVICE_ID,
										uuid.toString()).commit();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Falls back to the installation-file id when construction left uuid null.
		 */
		public String getDeviceUuid() {
			if (uuid != null && !uuid.toString().equals("")) {
				return uuid.toString();
			} else {
				return InstallationDeviceUUID.id(context);
			}
		}
	}

	// 生成唯一设备id
	public final static class InstallationDeviceUUID {
		private static final String INSTALLATION = "INSTALLATION";
		private static String sID = null;

		/**
		 * Caches the id in sID after the first read. The INSTALLATION file in the app files
		 * directory is written with a random UUID only when missing, so the id stays the same
		 * across launches until that file is removed. I/O errors surface as RuntimeException.
		 */
		public synchronized static String id(Context context) {
			if (sID == null) {
				File installation = new File(context.getFilesDir(),
						INSTALLATION);
				try {
					if (!installation.exists()) {
						writeInstallationFile(installation);
					}
					sID = readInstallationFile(installation);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return sID;
		}

		private static String readInstallationFile(File installation)
				throws IOException {
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		}

		private static void writeInstallationFile(File installation)
				throws IOException {
			FileOutputStream out = new FileOutputStream(installation);
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
			out.close();
		}
	}
	
}
