/*
 * Gates optional features behind a points balance kept by the DianJinPlatform SDK, and shows the
 * dialogs that let the user spend or earn points. The constructor reads the channel name from
 * manifest meta-data and initializes the platform. Each open* method shows a confirm dialog whose
 * positive button calls openOneFunction, which reads the balance and hands it through a Handler to
 * showRemoveAdDialog. That dialog consumes the cost only when the balance covers it, and
 * DianJinSpendMoneyUtil then sets each given key to true in the default SharedPreferences, where
 * the unlocked state is stored. Separately, removeAdTips refreshes an "online_value" flag off the
 * UI thread, and static helpers count days since a publish date read from assets and check
 * connectivity.
 */
package com.ixvoro.applock.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bodong.dianjinweb.DianJinPlatform;
import com.bodong.dianjinweb.listener.AppActiveListener;
import com.drameria.ad.WanghaoJUHEView;
import com.ixvoro.applock.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JifenManagerDialog {

	final static long SPAN_TIME = 60 * 60 * 1000 * 2;
	/**
	 * Default SharedPreferences: removeAdTips writes the "online_value" flag here, and
	 * DianJinSpendMoneyUtil writes the purchased-feature keys to the same file.
	 */
	private SharedPreferences spf;
	/**
	 * Channel name from the "UMENG_CHANNEL" meta-data, or "" if it could not be read; when it is
	 * empty or blank, removeAdTips does nothing.
	 */
	private String online_key_string;
	/**
	 * Last status string fetched by removeAdTips; it is written on that method's worker thread.
	 */
	private String online_key_value;
	private Activity context;
	/**
	 * Point cost of each feature; all three are 50, and the dialog text and the amount charged
	 * both come from the same constant.
	 */
	public static final int OPEN_AD_SAVE_REQUEST_JIFEN = 50;
	public static final int OPEN_UNINSTALL_SAVE_REQUEST_JIFEN = 50;
	public static final int OPEN_ROOT_SAVE_REQUEST_JIFEN = 50;
	/**
	 * Preference keys that DianJinSpendMoneyUtil.onSuccess sets to true once the matching feature
	 * has been paid for.
	 */
	public final static String XML_NODE_OPENAD_SAVE_SUCCESS = "openad_save_success";
	public final static String XML_NODE_OPENUNINSTALL_SAVE_SUCCESS = "openuninstall_save_success";
	public final static String XML_NODE_OPENROOT_SAVE_SUCCESS = "openroot_save_success";

	public final static String XML_NODE_REMOVE_AD = "remove_ad";

	static String[] keyArray = { "YOUR_KEY_1",
			"YOUR_KEY_2",
			"YOUR_KEY_3",
			"YOUR_KEY_4",
			"YOUR_KEY_5",
			"YOUR_KEY_6",
			"YOUR_KEY_7",
			"YOUR_KEY_8",
			"YOUR_KEY_9",
			"YOUR_KEY_10",
			"YOUR_KEY_11",
			"YOUR_KEY_12",
			"YOUR_KEY_13",
			"YOUR_KEY_14" };
	static String key = "YOUR_KEY";

	/**
	 * Minimum number of whole days since the publish date before getPublishStatus returns "true".
	 */
	private int OPEN_OFFERWAL_DAYS = 5;

	/**
	 * The Activity is kept because every dialog, toast and SDK call below needs it, and
	 * DianJinSpendMoneyUtil needs an Activity for runOnUiThread.
	 */
	public JifenManagerDialog(Activity context) {
		spf = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing meta-data bundle or key throws inside this block; the catch then falls back to
		// "", which disables removeAdTips instead of crashing the constructor.
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			online_key_string = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
			online_key_string = "";
		}
		this.context = context;
		// The SDK must be initialized here, before any getBalance, consume or showOfferWall call
		// made by the methods below.
		DianJinPlatform.initialize(context, 0,
				"YOUR_DIANJIN_APP_KEY");
		DianJinPlatform.setAppActivedListener(new MYAppActiveListener());
		DianJinPlatform.hideFloatView(context);
		showDianlePush(context);
	}

	public static void showDianlePush(final Context context) {
	}

	/**
	 * Receives activation results from the platform; on success it toasts the amount of points
	 * awarded.
	 */
	class MYAppActiveListener implements AppActiveListener {

		@Override
		public void onSuccess(long kBeanNum) {
			Toast.makeText(context, "奖励金额:" + kBeanNum, Toast.LENGTH_SHORT).show();
		}

		/**
		 * 此回调函数，当激活失败，返回错误吗和错误消息
		 * 
		 * @param code
		 * @param message
		 */
		@Override
		public void onError(int code, String message) {
			// Codes 0 to 3 each toast the platform's message; any other code is ignored without
			// feedback.
			switch (code) {
			case 0:
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;

			case 1:
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;

			case 2:
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;

			case 3:
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Returns at once when no channel name is known. Otherwise the network-bound status lookup
	 * runs on a new thread so the caller is not blocked, and its result is stored as a boolean
	 * that stays readable later.
	 */
	public void removeAdTips() {
		if (online_key_string == null || online_key_string.trim().equals("")) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WanghaoJUHEView.removeAdCache();
					online_key_value = PublishStatusUtil.getPublishStatus(
							context, "online_value");
					System.out.println(online_key_string + "==" + online_key_value);
					// Only the exact text "true" (spaces trimmed) sets the flag; null, any other
					// text, or an exception leaves it false or unchanged.
					if (online_key_value != null
							&& online_key_value.trim().equals("true")) {
						spf.edit().putBoolean("online_value", true).commit();
						spf.getBoolean(XML_NODE_REMOVE_AD, false);
					} else {
						spf.edit().putBoolean("online_value", false).commit();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		thread.start();

	}


	/**
	 * Shows the balance text and offers two choices: pay xiaohaoJifen points, or open the offer
	 * wall to earn more.
	 */
	private void showRemoveAdDialog(final int curentJifen, final int xiaohaoJifen,final String leftBtnName,boolean isShowCheckbox, final String[] xmlNode  ,String content){
		
		View mView = LayoutInflater.from(context).inflate(R.layout.jfdialog_tips, null);
		TextView dianJoyText=(TextView) mView.findViewById(R.id.dianjoy_tip_text);
		dianJoyText.setText(content);
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.jifen_tip_text_2))
		.setView(mView).setPositiveButton(leftBtnName, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				// Example: balance 40 and cost 60 shows the shortfall toast with 40 and charges
				// nothing; balance 60 or more starts consume, whose result arrives in
				// DianJinSpendMoneyUtil.
				if(curentJifen>=xiaohaoJifen){
					// 开始扣除积分
					DianJinPlatform.consume(context, xiaohaoJifen,
							new DianJinSpendMoneyUtil(context, xmlNode));
				}else {
					Toast.makeText(context, String.format(context.getString(R.string.jifen_text_tip_2), curentJifen), Toast.LENGTH_LONG).show();
				}
				
			}
		}).setNeutralButton(context.getString(R.string.jifen_lijiquchu_text_2), new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				DianJinPlatform.showOfferWall(context);
				dialog.dismiss();
			} 
		}).show();
	}
	
	/**
	 * Handler(Callback) binds to the calling thread's Looper, so this must run on a thread that
	 * has one, normally the UI thread. The balance travels in msg.what, and -1 means it could not
	 * be read.
	 */
	void openOneFunction(final int jifen, final String tips, final String[] xml_nodes){
		Handler openOneFunctionOphandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				final int curentJifen = msg.what;
				// a negative value means the balance could not be read
				if (msg.what >= 0) {
					showRemoveAdDialog(curentJifen, jifen , context.getString(R.string.jifen_lijiquchu_text_4), false,
							xml_nodes,tips+String.format(context.getString(R.string.jifen_text_tip_3), curentJifen,jifen));
				} else {
					Toast.makeText(context, context.getString(R.string.jifen_tip_text_1), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		try {
			// The long balance is cast to int to fit into msg.what; a failed read is sent as -1 so
			// the handler shows the error toast instead of the dialog.
			int points = (int) DianJinPlatform.getBalance(context);
			openOneFunctionOphandler.sendEmptyMessage(points);
		} catch (Exception e) {
			e.printStackTrace();
			openOneFunctionOphandler.sendEmptyMessage(-1);
		}
	}
	/**
	 * Fixed cost of 60 points; the caller supplies the message and the keys to unlock.
	 */
	public void openFunction(String tips , String[] mxml_nodes) {
		openOneFunction(60,tips,mxml_nodes);
	}
	
	/**
	 * First step of a two-step purchase: after confirmation, openOneFunction rechecks the balance
	 * and shows the actual pay dialog for 60 points, unlocking "open_save_success".
	 */
	public void openSaveAppFunction(){
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.jifen_tip_text_2))
		.setMessage(String.format(context.getString(R.string.jifen_text_tip_4),60)).setPositiveButton(context.getString(R.string.jifen_lijiquchu_text_3), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				Toast.makeText(context, context.getString(R.string.jifen_tip_text_3), Toast.LENGTH_LONG).show();
				openOneFunction(60,"",new String[]{"open_save_success"});
			}
		}).setNeutralButton(context.getString(R.string.jifen_lijiquchu_text_2), new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				DianJinPlatform.showOfferWall(context);
				dialog.dismiss();
			} 
		}).show();
	}
	/**
	 * Same flow as openSaveAppFunction; confirming charges 60 points and unlocks
	 * "openfile_save_success".
	 */
	public void openSaveFileFunction(String tips ){
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.jifen_tip_text_2))
		.setMessage(tips+String.format(context.getString(R.string.jifen_text_tip_5),0)).setPositiveButton(context.getString(R.string.jifen_lijiquchu_text_3), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				Toast.makeText(context, context.getString(R.string.jifen_tip_text_3), Toast.LENGTH_LONG).show();
				openOneFunction(60,"",new String[]{"openfile_save_success"});
			}
		}).setNeutralButton(context.getString(R.string.jifen_lijiquchu_text_2), new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				DianJinPlatform.showOfferWall(context);
				dialog.dismiss();
			} 
		}).show();
	}
	/**
	 * Confirming charges OPEN_AD_SAVE_REQUEST_JIFEN points and, on success, sets
	 * XML_NODE_OPENAD_SAVE_SUCCESS.
	 */
	public void openAdVip(String tips) {
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.jifen_tip_text_2))
				.setMessage(tips+String.format(context.getString(R.string.jifen_text_tip_6),OPEN_AD_SAVE_REQUEST_JIFEN)).setPositiveButton(context.getString(R.string.jifen_lijiquchu_text_3), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						Toast.makeText(context, context.getString(R.string.jifen_tip_text_3), Toast.LENGTH_LONG).show();
						openOneFunction(OPEN_AD_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENAD_SAVE_SUCCESS});
					}
				}).setNeutralButton(context.getString(R.string.jifen_lijiquchu_text_2), new DialogInterface.OnClickListener() 
				{ 
					@Override 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						DianJinPlatform.showOfferWall(context);
						dialog.dismiss();
					} 
				}).show();
	}
	/**
	 * Same flow with the root cost and the root key.
	 */
	public void openRoot(String tips) {
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.jifen_tip_text_2))
				.setMessage(tips+String.format(context.getString(R.string.jifen_text_tip_6),OPEN_ROOT_SAVE_REQUEST_JIFEN)).setPositiveButton(context.getString(R.string.jifen_lijiquchu_text_3), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						Toast.makeText(context, context.getString(R.string.jifen_tip_text_3), Toast.LENGTH_LONG).show();
						openOneFunction(OPEN_ROOT_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENROOT_SAVE_SUCCESS});
					}
				}).setNeutralButton(context.getString(R.string.jifen_lijiquchu_text_2), new DialogInterface.OnClickListener() 
				{ 
					@Override 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						DianJinPlatform.showOfferWall(context);
						dialog.dismiss();
					} 
				}).show();
		
	}
	/**
	 * Same flow with the uninstall cost and the uninstall key.
	 */
	public void openSysUninstall(String tips) {
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.jifen_tip_text_2))
				.setMessage(tips+String.format(context.getString(R.string.jifen_text_tip_6),OPEN_UNINSTALL_SAVE_REQUEST_JIFEN)).setPositiveButton(context.getString(R.string.jifen_lijiquchu_text_3), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						Toast.makeText(context, context.getString(R.string.jifen_tip_text_3), Toast.LENGTH_LONG).show();
						openOneFunction(OPEN_UNINSTALL_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENUNINSTALL_SAVE_SUCCESS});
					}
				}).setNeutralButton(context.getString(R.string.jifen_lijiquchu_text_2), new DialogInterface.OnClickListener() 
				{ 
					@Override 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						DianJinPlatform.showOfferWall(context);
						dialog.dismiss();
					} 
				}).show();
	}
	
	/**
	 * @param publish_date
	 *            date in yyyy-MM-dd format
	 * @return days elapsed since that date
	 */
	public static int getDiffDays(String publish_date) {
		Date td1 = null;
		try {
			td1 = new SimpleDateFormat("yyyy-MM-dd").parse(publish_date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Example: a date five days and a few hours in the past gives 5, because integer division
		// drops the partial day; a future date gives a negative count.
		long lBeginTime = td1.getTime();
		Date td2 = new Date();
		long lEndTime = td2.getTime();
		// The date is parsed in the default time zone as midnight, so elapsed days are counted
		// from the start of that day.
		int iDay = (int) ((lEndTime - lBeginTime) / (1000L * 60 * 60 * 24)) ;// 新生成的日期-旧的日期
		System.out.println("publish_date=" + publish_date + ",iDay=" + iDay);
		return iDay;
	}

	/**
	 * Example: 4 elapsed days returns "false" and 5 returns "true". When the asset cannot be read
	 * the date falls back to today, which gives 0 days and so "false".
	 */
	public String getPublishStatus(Context context) {
		String publish_date = getPublishDateFromAssets(context);

		int ipublish_date = getDiffDays(publish_date);
		if (ipublish_date >= OPEN_OFFERWAL_DAYS) {
			return "true";
		} else {
			return "false";
		}
	}

	/**
	 * All lines of the "publishdate" asset are joined without separators and then trimmed, so the
	 * file should hold a single yyyy-MM-dd date.
	 */
	public String getPublishDateFromAssets(Context context) {
		try {

			InputStreamReader inputReader = new InputStreamReader(context
					.getAssets().open("publishdate"));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String Result = "";
			String line = "";
			while (true) {
				line = bufReader.readLine();
				if (line == null)
					break;
				Result += line;
			}
			bufReader.close();
			return Result.trim();
		} catch (Exception e) {
			e.printStackTrace();
			String publish_date = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date());
			return publish_date;
		}
	}

	/**
	 * Returns false when the connectivity service is unavailable or no network is active;
	 * otherwise it reports whether the active network is available.
	 */
	public static boolean isNetActive(Context con) {
		ConnectivityManager connection = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connection != null) {
			NetworkInfo info = connection.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Receives the result of DianJinPlatform.consume. It holds the keys to set once payment
	 * succeeds.
	 */
	class DianJinSpendMoneyUtil implements com.bodong.dianjinweb.listener.ConsumeListener{

		private Activity activity = null;
		private String[] xmlNodeArray ;
		
		public DianJinSpendMoneyUtil(){
		}
		
		public DianJinSpendMoneyUtil(Activity activity ,  String[] xmlNodeArray){
			this.activity = activity ;
			this.xmlNodeArray = xmlNodeArray ;
		}
		@Override
		public void onError(int code, final String message) {
			// A first key of "consume_all_jifen" suppresses the toast; the length check keeps an
			// empty array from causing an index error.
			if(xmlNodeArray.length > 0 && !xmlNodeArray[0].equals("consume_all_jifen")){
				// The toast is posted through runOnUiThread so it is shown on the UI thread
				// whatever thread delivers the callback.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onSuccess() {
			SharedPreferences spf =  PreferenceManager.getDefaultSharedPreferences(activity);
			// Each key is committed separately, so every key in the array is true after this loop
			// even if the toast below is skipped.
			for(String xmlNode : xmlNodeArray){
				 spf.edit().putBoolean(xmlNode, true).commit();
			}
			
			if(xmlNodeArray.length > 0 && !xmlNodeArray[0].equals("consume_all_jifen")){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "恭喜，操作成功！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	}

}
