/*
 * Provides the base for point-wall adapters that charge points to unlock app features. getInstance
 * builds the shared AppId once, asks getAd for the class name matching its offerWall key and
 * constructs that subclass by reflection with the Activity; it falls back to
 * WanghaoOfferWallAdapter when the lookup, class loading or construction fails. Each constructor
 * copies appids.offerWallJifen into all six static costs, then starts an update check and a
 * background fetch of the online flag. The feature prompts call openOneFunction, which gets the
 * balance from the subclass's getJifen through a Handler and, when the balance covers the cost,
 * calls deductJifen with the preference keys to record.
 */
package com.drameria.ad.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.ad.adapter.defaults.WanghaoOfferWallAdapter;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.util.Logger;
import com.drameria.ad.util.PublishStatusUtil;
import com.drameria.ad.util.ResourcesUtil;
import com.drameria.ad.util.UpdateUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply openOfferWall, deductJifen and getJifen; the dialog and pricing flow here is
 * built only on those three.
 */
abstract public class OfferWallAdapter extends AdAdapter {
	protected Activity context;
	/**
	 * The six costs start at 30 but are static, so each constructor that reaches its assignments
	 * overwrites all of them with the same appids.offerWallJifen value, for every instance.
	 */
	public static int REMOVE_AD_SAVE_REQUEST_JIFEN = 30;// 移除广告保护隐私需要消费的积分
	public static int OPEN_ROOT_SAVE_REQUEST_JIFEN = 30;// 给手机root保护所需积分
	public static int OPEN_UNINSTALL_SAVE_REQUEST_JIFEN = 30;// 设置系统应用能否卸载所需积分
	public static int OPEN_APP_SAVE_REQUEST_JIFEN = 30;	//	保护单个或者全部应用
	public static int OPEN_AD_REQUEST_JIFEN = 30;	// 开启广告VIP所需积分
	public static int OPEN_FILE_SAVE_REQUEST_JIFEN = 30;	// 加密解密文件所需积分
	/**
	 * Replaced on each successful getInstance call, since that call always constructs a new
	 * adapter.
	 */
	private static OfferWallAdapter offerWall = null;

	/**
	 * Stays null until the first getInstance call; the constructor reads offerWallJifen from it,
	 * so construction before that call throws inside the try block and leaves the costs unchanged.
	 */
	protected static AppId appids = null;
	public static final String XML_NODE_REMOVE_AD = "remove_ad";// 移除广告XML字段
	public static final String XML_NODE_OPENROOT_SAVE_SUCCESS = "openroot_save_success";// root手机
	public static final String XML_NODE_CONSUME_ALL_JIFEN = "consume_all_jifen";// 用户总得消费积分
	public static final String XML_NODE_OPENAPP_SAVE_SUCCESS = "open_app_save_success";// 保护单个或者全部应用
	public static final String XML_NODE_ONLIE_VALUE = "online_value";// 从服务器上获取是否需要屏蔽的标志
	public static boolean IS_REMOVE_AD_SUCCESS = false;
	public static final String XML_NODE_OPENUNINSTALL_SAVE_SUCCESS = "open_sysapp_uninstall_save_success";// 系统应用不能卸载
	public static final String XML_NODE_OPENFILE_SAVE_SUCCESS = "open_file_save_success";// 加密解密文件
	public static final String XML_NODE_OPENAD_SAVE_SUCCESS = "open_ad_save_success";// 解除广告锁屏
	protected SharedPreferences spf;
	/**
	 * Written by the background thread in updateOnlineParams and compared only there.
	 */
	protected String online_key_value;// 服务器返回的发布状态
	/**
	 * An empty value makes updateOnlineParams return without fetching anything.
	 */
	protected String online_key_string;// 获取UMENG_CHANNEL的值
	protected static Map<String, String> adMapping = new HashMap<String, String>();

	/**
	 * 构造
	 * 
	 * @param context
	 */
	public OfferWallAdapter(Activity context) {
		this.context = context;
		spf = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			// Any exception here, including missing meta-data or a null appids, is caught below;
			// the costs set before the failure keep their new values and the rest keep their old
			// ones.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);// 获取APPlicationInfo对象
			online_key_string = appInfo.metaData.getString("UMENG_CHANNEL");// 获取key的字符值
			 REMOVE_AD_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
				OPEN_ROOT_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
				OPEN_UNINSTALL_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
				OPEN_APP_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
				OPEN_AD_REQUEST_JIFEN = appids.offerWallJifen;
				OPEN_FILE_SAVE_REQUEST_JIFEN = appids.offerWallJifen;

		} catch (Exception e) {
			e.printStackTrace();
			// Empty rather than null, so the TextUtils.isEmpty check in updateOnlineParams skips
			// the fetch.
			online_key_string = "";
		}
		// 检查更新
		UpdateUtil.checkUpdate(context);
		// Runs last, after online_key_string has been set or cleared above.
		updateOnlineParams();
	}

	/**
	 * 获取积分墙适配器实例
	 * 
	 * @param context
	 * @return
	 */
	public static OfferWallAdapter getInstance(Activity context) {
		// Only the first call fills the adapter keys and builds AppId; later calls reuse its
		// offerWall value without calling updateLatestData again.
		if(appids==null){
			addAd("dianjoy", "com.drameria.ad.adapter.defaults.DianJoyOfferWallAdapter");//添加点乐
			addAd("wanghao", "com.drameria.ad.adapter.defaults.WanghaoOfferWallAdapter");//添加自己的
			appids = new AppId(context);
			appids.updateLatestData();// 更新服务端请求数据
		}
		// 查找对应平台的适配器类
		String className = getAd(appids.offerWall);
		if (className == null) {
			Logger.d("Couldn't find a Adapter for this ad type: "
					+ appids.offerWall+"."+"Please set the adapter.");
			// A key with no class name registered gets the default adapter instead of null.
			return getDefaultInstance(context);
		}
		Class<?> clz = null;
		try {
			clz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Logger.d("Couldn't find " + className + "class. Make sure the project includes the adapter library for "
					+ className + " from the extras folder");
			return getDefaultInstance(context);
		}
		try {
			// The subclass needs a public constructor that takes exactly an Activity; any other
			// signature throws here and leads to the default adapter.
			Constructor<?> constructor = clz.getConstructor(new Class<?>[] { Activity.class });
			offerWall = (OfferWallAdapter) constructor.newInstance(new Object[] { context });
		} catch (Exception e) {
			e.printStackTrace();
			Logger.d("constructor "+className+"class. but failed,Please check  constructor parameters");
			return getDefaultInstance(context);
		}
		return offerWall;
	}

	/**
	 * 返回默认的积分墙适配器
	 * @param context
	 * @return
	 */
	public static OfferWallAdapter getDefaultInstance(Activity context){
		return new WanghaoOfferWallAdapter(context);
	}
	
	/**
	 * 打开积分墙
	 */
	abstract public void openOfferWall();
	
	/**
	 * 去广告提示，默认不做处理
	 */
	public void removeAdTips() {
	}
	
	/**
	 * 扣除积分
	 * 
	 * @param nodes
	 * @param addpoint
	 */
	public abstract void deductJifen(String[] nodes, int addpoint);

	/**
	 * 获取总积分
	 * 
	 * @param handler
	 */
	public abstract void getJifen(Handler handler);

	
	


	/**
	 * 更新参数，显示需不需要打开广告界面
	 */
	public void updateOnlineParams() {
		// No channel value means no fetch, so a stored flag keeps whatever value it already has.
		if (TextUtils.isEmpty(online_key_string)) {
			return;
		}
		// Once true has been stored, the server is never asked again; a stored false leads to a
		// new fetch on each construction.
		if (spf.getBoolean(XML_NODE_ONLIE_VALUE, false)) {// 如果已经更新过服务器上的广告配置
			return;
		}
		// A new thread keeps the getPublishStatus call off the caller's thread; its results reach
		// only the preferences and the field.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 从服务器上获取更新
					online_key_value = PublishStatusUtil.getPublishStatus(context, XML_NODE_ONLIE_VALUE);
					System.out.println(online_key_string + "==" + online_key_value);
					// 如果是审核，即online_key_value为true
					if (online_key_value != null && online_key_value.trim().equals("true")) {
						spf.edit().putBoolean(XML_NODE_ONLIE_VALUE, true).commit();
						// 读取去广告状态，结果未使用
						spf.getBoolean(XML_NODE_REMOVE_AD, false);
					} else {
						// 如果不是广告审核
						spf.edit().putBoolean(XML_NODE_ONLIE_VALUE, false).commit();
					}
				} catch (Exception e) {
					// A failed fetch writes nothing, leaving the previous stored flag in place.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 显示个功能的开启界面
	 * 
	 * @param curentJifen
	 *            当前积分
	 * @param xiaohaoJifen
	 *            需要消耗的积分
	 */
	private void showRemoveAdDialog(final int curentJifen, final int xiaohaoJifen, final String leftBtnName, final boolean isShowCheckbox, final String[] xmlNode, final String content) {
		// The layout and text view are found by resource name through ResourcesUtil, so both names
		// must exist in the app's resources.
		View view = LayoutInflater.from(context).inflate(ResourcesUtil.getLayoutId(context, "jfdialog_tips"), null);
		TextView dianJoyText = (TextView) view.findViewById(ResourcesUtil.getViewId(context, "dianjoy_tip_text"));
		dianJoyText.setText(content);
		new AlertDialog.Builder(context).setTitle("温馨提示").setView(view).setPositiveButton(leftBtnName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The balance was read before the dialog opened; for example 45 against a cost of
				// 30 calls deductJifen(xmlNode, 30), while 20 shows the shortfall toast instead.
				if (curentJifen >= xiaohaoJifen) {
					deductJifen(xmlNode, xiaohaoJifen);
				} else {
					Toast.makeText(context, String.format("对不起，积分不足，您当前积分为%s积分", curentJifen), Toast.LENGTH_LONG).show();
				}
			}
		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The neutral button skips the purchase and opens the subclass's wall.
				openOfferWall();
			}
		}).show();
	}

	/**
	 * 开启一个功能，需要消耗多少积分，是否需要判断
	 * 
	 * @param jifen
	 *            开启该功能需要的积分
	 * @param tips
	 *            开启该功能显示的文字
	 * @param xml_nodes
	 *            开启成功后记录的字段
	 */
	void openOneFunction(final int jifen ,final String tips,final String[] xml_nodes) {
		// The Handler is created on the calling thread, so that thread needs a Looper and the
		// dialog is shown from there.
		final Handler handler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				int curentJifen = msg.what;
				// A nonnegative what is read as the current balance and any negative value as a
				// failed lookup, so getJifen must send the balance this way.
				if (msg.what >= 0) {
					showRemoveAdDialog(curentJifen, jifen, "立即开启", false, xml_nodes, tips+
							String.format(
								"您当前积分为%s积分，要永久开启该功能只需要%s积分，一旦开启将永久有效，您可以完全免费获取积分!", 
									curentJifen,jifen));
				} else {
					Toast.makeText(context, "对不起，获取信息失败，请重试！", Toast.LENGTH_SHORT).show();
				}
				// Returning false also passes the message to the Handler's own handleMessage.
				return false;
			}
		});
		// The result arrives only through the handler; nothing here waits for it.
		getJifen(handler);
	}
	
	/**
	 * Always charges OPEN_APP_SAVE_REQUEST_JIFEN, whatever the keys passed in.
	 */
	public  void openFunction(String tips,String[] xmlNodes){
		openOneFunction(OPEN_APP_SAVE_REQUEST_JIFEN, tips, xmlNodes);
	}

	/**
	 * 全部软件加密
	 */
	public void openSaveAppFunction() {
		// The message shows the current cost; the positive button starts the balance check and the
		// neutral button opens the wall.
		new AlertDialog.Builder(context).setTitle("温馨提示 ").setMessage(String.format("对不起，你保护的软件不能超过1个，因为你还没有完全开启该功能，如果完全开启该功能，可以保护全部软件，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。",OPEN_APP_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
						// An empty tips string leaves only the balance and cost sentence in the
						// follow-up dialog.
						openOneFunction(OPEN_APP_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENAPP_SAVE_SUCCESS });
					}

				}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						openOfferWall();
					}
				}).show();
	}

	public void openSaveFileFunction(String tips){
		// Caller text comes first, followed by the price sentence with
		// OPEN_FILE_SAVE_REQUEST_JIFEN filled in.
		new AlertDialog.Builder(context).setTitle("温馨提示 ").setMessage(tips+String.format(",您需要用免费积分开启该功能，然后加密或者解密任意文件，并且永久有效，开启该功能只需要%s积分，积分可以完全免费获取。",OPEN_FILE_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_FILE_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENFILE_SAVE_SUCCESS});
			}

		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}
	/**
	 * ad vip
	 * @param tips
	 */
	public void openAdVip(String tips){
		// The same two-button prompt as the other features, priced with OPEN_AD_REQUEST_JIFEN and
		// recording XML_NODE_OPENAD_SAVE_SUCCESS.
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(tips+ String.format(",因为你还没有完全开启该功能，如果完全开启该功能，您可以使用本软件所有功能，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。",OPEN_AD_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_AD_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENAD_SAVE_SUCCESS });
			}

		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}
	
	/**
	 * 设置是否开启设置手机ROOT权限
	 */
	public void openRoot(String tips) {
		// The message shows REMOVE_AD_SAVE_REQUEST_JIFEN while the button charges
		// OPEN_ROOT_SAVE_REQUEST_JIFEN; the constructor sets both to the same value.
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(tips+ String.format(",因为你还没有完全开启该功能，如果完全开启该功能，您可以使用本软件所有功能，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。",REMOVE_AD_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_ROOT_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENROOT_SAVE_SUCCESS});
			}

		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}

	/**
	 * 设置系统应用是否卸载该功能
	 */
	public void openSysUninstall(String tips) {
		// Charges OPEN_UNINSTALL_SAVE_REQUEST_JIFEN and records
		// XML_NODE_OPENUNINSTALL_SAVE_SUCCESS once the balance is checked.
		new AlertDialog.Builder(context).setTitle("温馨提示 ").setMessage(tips+ String.format(",因为你还没有完全开启该功能，如果完全开启该功能，您可以使用本软件所有功能，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。",OPEN_UNINSTALL_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_UNINSTALL_SAVE_REQUEST_JIFEN,"",new String[]{XML_NODE_OPENUNINSTALL_SAVE_SUCCESS});
			}

		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}
}
