/*
 * Shows a list of advertised apps and lets the user download, install or launch each one through
 * WanghaoAdDownloadService. A worker thread gets the ad XML from a cached file or the network and
 * parses it. It then sets the activity's dataList and a new adapter together on the UI thread.
 * While the screen is resumed, a broadcast receiver copies progress and status from the service's
 * task map onto rows with the same app name, then redraws the list. Each row's button picks its
 * service operation from its current label, so the labels set in getView and the strings checked
 * in the click listener form one state table.
 */
package com.drameria.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.ResourcesUtil;
import com.drameria.ad.util.file.FileUtils;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class WanghaoAdAppListActivity extends Activity implements View.OnClickListener {
	
	public static final String TAG_JIFENWALL = "isJifenWall";
	public static final String TAG_ACCESSED_JIFEN = "accessed_jifen";
	
	/**
	 * Static, so it is shared by every instance. It is set from the launching intent in onCreate
	 * and read by the adapter to show or hide each row's jifen view.
	 */
	public static boolean isJifenWall = false;
	
	private LinearLayout progressBar;
	private ListView mListView;
	/**
	 * Null until parsed data arrives, then replaced as a whole on the UI thread; the receiver, the
	 * item-click handler and the adapter all read this one field.
	 */
	private List<AdAppEntity> dataList = null;
	/**
	 * Maps an icon URL to its drawable, held softly so the system may reclaim drawables under
	 * memory pressure; lookups must check the reference's get() for null.
	 */
	HashMap<String, SoftReference<Drawable>> imageCache ;
	WanghaoAdView adManager = null;
	protected MarketIndexListAdapterTest appAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title bar comes before setContentView, because a window feature must be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourcesUtil.getLayoutId(this, "app_list"));
		
		// Defaults to false when the extra is absent; the flag reaches WanghaoAdView before
		// adManager is constructed.
		isJifenWall = getIntent().getBooleanExtra(TAG_JIFENWALL, false);
		WanghaoAdView.setAdListType(this,isJifenWall);
		adManager = new WanghaoAdView(this, null, 2);
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		findViewById(ResourcesUtil.getViewId(this,"return_back")).setOnClickListener(this);
		progressBar = (LinearLayout) findViewById(ResourcesUtil.getViewId(this, "progressBar"));
		mListView = (ListView)findViewById(ResourcesUtil.getViewId(this,"more_app_list"));
		// Starts the background load; adManager, progressBar and mListView must already be set,
		// since the worker thread and its UI runnables use them.
		setMoreListAdapter();
		
		MobclickAgent.onError(this);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		//启动下载服务
		Intent refreshIntent = new Intent();
		refreshIntent.setClass(this, WanghaoAdDownloadService.class);
		refreshIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_REFRESH);
		startService(refreshIntent);
		//注册下载状态改变监听器
		mReceiver = new BroadcastReceiver() {  
            @Override  
            public void onReceive(Context context, Intent intent) { 
        	
            	// The service sends a task map keyed by app name; a null map, or a list or adapter
            	// not yet built, makes this broadcast do nothing but log a line.
            	final WanghaoAdMyMapEntity myMAP = (WanghaoAdMyMapEntity) intent.getSerializableExtra("task");
            	
            	if(myMAP != null && myMAP.map != null && dataList != null && appAdapter != null)
            	{
            		runOnUiThread(new Runnable(){
            			public void run()
            			{
            				// Each row is looked up by name: rows found in the map take the task's
            				// values, and the rest go to the reset branch below.
            				for(int i=0;i<dataList.size();i++)
            				{
            					AdAppEntity d = dataList.get(i);
            					if(myMAP.map.containsKey(d.getName()))
            					{
            						if(myMAP.map.get(d.getName()).getName().equals(d.getName()) )
                					{
                						// The service's progress and status overwrite the row's
                						// own, so the next getView draws the button and progress
                						// bar from them.
                						dataList.get(i).setDownloadProgress(myMAP.map.get(d.getName()).getDownloadProgress());
                						dataList.get(i).setDownloadStatus(myMAP.map.get(d.getName()).getDownloadStatus());
                					}
            					}else{
            						// A task missing from the service map resets the row to status
            						// 0. Status 2 is kept, so a finished download still shows "安装"
            						// after the service drops the task, and so is 5 ("启动").
            						if( dataList.get(i).getDownloadStatus()!=2 && dataList.get(i).getDownloadStatus()!=5 )
            						{
            							dataList.get(i).setDownloadProgress(0);
                						dataList.get(i).setDownloadStatus(0);
            						}
            					}
            					
            					// The loop runs on the UI thread, where the list is swapped and
            					// drawn, and only once the adapter exists.
            					appAdapter .notifyDataSetChanged();
            				}
            			}
            		});
            		
            	}else
            	{
            		System.out.println("下载管理：map===null");
            	}
                      		
            } 
		};
        // Only broadcasts carrying this action reach the receiver.
        IntentFilter intentFilter = new IntentFilter("com.drameria.ad.download.message"); 
        registerReceiver(mReceiver, intentFilter);
        //声明列表的点击响应事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int curDataListIndex,
					long id) {
				if(dataList != null && dataList.size()>curDataListIndex)
				{
					AdAppEntity app = dataList.get(curDataListIndex);
					WanghaoAdView.onWanghaoAdClick(WanghaoAdAppListActivity.this, app, null, false);
				}
			}
        });
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The receiver is created in onResume, so each registration is paired with one
		// unregistration here.
		if(mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	/**
	 * On a cache hit the cached list is shown at once. If the file is at most one hour old the
	 * method stops there; otherwise fresh data is requested and replaces the list when it parses
	 * non-empty. Without a cache file, the network result is parsed and shown. Example: a file
	 * modified 90 minutes ago is shown first, then refetched, because 5,400,000 ms exceeds
	 * HOUR_IN_MILLIS (3,600,000).
	 */
	void setMoreListAdapter() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					// Fetched once and reused for both weight passes below.
					final List<String> installAppList = adManager.getInstalledApplications();
					// 得到广告数据
					File appCacheFile = adManager.getAdListFile();
					String appXml = "";
					if (appCacheFile == null || !appCacheFile.exists()) {
						// 文件不存在则请求数据
						appXml = AdDataManager.requestAndCacheAdData(WanghaoAdAppListActivity.this).toString();

					} else {
						try {
							appXml = FileUtils.readFileToString(appCacheFile, "utf-8");
							// Assigned on the worker thread; the adapter is created and attached
							// only on the UI thread, in the runnable below.
							dataList = AdDataManager.parse(WanghaoAdAppListActivity.this, appXml, true);
							adManager.countTotalWeight(installAppList, dataList);
							runOnUiThread(new Runnable() {
								public void run() {
									if (dataList != null) {
										appAdapter = new MarketIndexListAdapterTest(WanghaoAdAppListActivity.this, mListView, dataList);
										mListView.setAdapter(appAdapter);
										progressBar.setVisibility(View.GONE);
									}
								}
							});
							//如果文件缓存时间大于1小时则证明缓存过期，重新请求数据
							if (System.currentTimeMillis() - appCacheFile.lastModified() <= DateUtils.HOUR_IN_MILLIS) {
								return;
							} else {
								appXml = AdDataManager.requestAndCacheAdData(WanghaoAdAppListActivity.this).toString();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					//解析数据
					final List<AdAppEntity> tempDataList = AdDataManager.parse(WanghaoAdAppListActivity.this, appXml, true);
					// A null or empty parse leaves the current list and adapter in place, and the
					// progress panel stays visible if nothing was shown before.
					if (tempDataList != null && tempDataList.size() > 0) {
						adManager.countTotalWeight(installAppList, tempDataList);
						runOnUiThread(new Runnable() {
							public void run() {
								// The list and the adapter are replaced together, so getCount and
								// getView read the new list.
								dataList = tempDataList;
								appAdapter = new MarketIndexListAdapterTest(WanghaoAdAppListActivity.this, mListView, dataList);
								mListView.setAdapter(appAdapter);
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == ResourcesUtil.getViewId(this, "return_back")) {
			finish();
		}
	}
	
	// 下载广播管理
	protected BroadcastReceiver mReceiver;
	
	// 下载点击事件
	protected class DownloadOnClickListener implements View.OnClickListener {
		private AdAppEntity data = null;
		private Activity mContext = null;
		ListViewHolder viewHolder = null;
		private int index ;
		/**
		 * Binds one row's entity, view holder and position. index addresses dataList, so the
		 * status written on click lands on the row this button belongs to.
		 */
		public DownloadOnClickListener(AdAppEntity data, Activity mContext, ListViewHolder viewHolder,int index) {
			this.data = data;
			this.mContext = mContext;
			this.viewHolder = viewHolder;
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			// The action depends on the button's current text. These strings must match the labels
			// set in getView exactly. op_type 0 starts (or resumes) a download, 1 cancels, 4 installs
			// and 5 launches.
			if (viewHolder.btn_download.getText().toString().trim().equals("下载")
					|| viewHolder.btn_download.getText().toString().trim().equals("暂停中")) {
				// The row moves to status 4 and is redrawn, so it shows the waiting label before
				// the service reports any progress.
				viewHolder.btn_download.setText("等待..");
				viewHolder.btn_download.setEnabled(false);
				viewHolder.download_progress.setVisibility(View.GONE);
				viewHolder.btn_download.setTextColor(Color.BLACK);
				dataList.get(index).setDownloadStatus(4);
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				appAdapter .notifyDataSetChanged();
				// A null or empty APK URL sends the entity down the ad-click path instead of to
				// the download service.
				if(data.getApkUrl() != null && !data.getApkUrl().equals("")) 
				{
					Intent intent = new Intent();
					intent.setClass(mContext,WanghaoAdDownloadService.class);
					intent.putExtra("data", data);
					intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_ADD);
					mContext.startService(intent);
				}else{//没有下载路径时按广告点击处理
					WanghaoAdView.onWanghaoAdClick(mContext, data, null, false);
				}
				//下载操作
			} else if (viewHolder.btn_download.getText().equals("取消")) {

				Intent intent = new Intent();
				intent.setClass(mContext,WanghaoAdDownloadService.class);
				intent.putExtra("data", data);
				intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_DEL);
				mContext.startService(intent);
				//取消操作
			} else if (viewHolder.btn_download.getText().toString().trim().equals("安装")) {

				Intent intent = new Intent();
				intent.setClass(mContext,WanghaoAdDownloadService.class);
				intent.putExtra("data", data);
				intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_INSTALL);
				mContext.startService(intent);
				//安装操作
			} else if (viewHolder.btn_download.getText().toString().trim().equals("启动")) {

				Intent intent = new Intent();
				intent.setClass(mContext,WanghaoAdDownloadService.class);
				intent.putExtra("data", data);
				intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_OPEN_ALL);
				mContext.startService(intent);
				//启动操作
			}
		}
	}

	/**
	 * Row adapter over the activity's dataList field. The constructor's list argument is not
	 * stored, so getCount, getItem and getView use whatever list the field holds when they are
	 * called.
	 */
	protected class MarketIndexListAdapterTest extends BaseAdapter {
		private LayoutInflater mInflater;
		private Activity mContext;
		private ListView listView = null;

		public MarketIndexListAdapterTest(Activity ctx, ListView listView, List<AdAppEntity> dataList) {
			mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
			this.listView = listView;
		}
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder viewHolder = null;
			// A recycled row reuses the holder stored in its tag, which saves repeating the
			// findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(ResourcesUtil.getLayoutId(mContext, "app_list_item"), null);
				viewHolder = new ListViewHolder();

				viewHolder.icon = (ImageView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "icon"));
				viewHolder.title = (TextView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "title"));
				viewHolder.jifen = (TextView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "jifen"));
				viewHolder.jianjie = (TextView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "jianjie"));
				viewHolder.game_size = (TextView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "game_size"));
				viewHolder.btn_download = (Button) convertView.findViewById(ResourcesUtil.getViewId(mContext, "btn_download"));
				viewHolder.download_progress = (ProgressBar) convertView.findViewById(ResourcesUtil.getViewId(mContext, "download_progress"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ListViewHolder) convertView.getTag();
			}
			
			int dataCount = WanghaoAdAppListActivity.this.dataList.size();
			// A position outside the current list returns the view untouched.
			if (position < 0 || position >= dataCount) {
				return convertView;
			}
			if(isJifenWall)
			{
				viewHolder.jifen.setVisibility(View.VISIBLE);
			}else{
				viewHolder.jifen.setVisibility(View.GONE);
			}
			AdAppEntity data = dataList.get(position);
			// The URL tag lets the image handler find this ImageView later. If the row is recycled
			// for another app, the tag changes and a late image finds no view, unless another row
			// shows the same URL.
			viewHolder.icon.setTag(data.getIconUrl());
			if (imageCache.containsKey( data.getIconUrl()) && imageCache.get( data.getIconUrl()).get() != null) {
				SoftReference<Drawable> softReference = imageCache.get( data.getIconUrl()) ;
				Drawable drawable = softReference.get();
				viewHolder.icon.setImageDrawable(drawable) ;
			} else {
				 // A placeholder shows until the download completes. The Handler is created here
				 // on the UI thread, so its messages are handled on that thread.
				 viewHolder.icon.setImageResource( ResourcesUtil.getDrawableId(mContext, "default_icon")) ;
				 Handler adImageHandler = new Handler() {
			            public void dispatchMessage(Message msg) {
			                super.dispatchMessage(msg) ;
			                // Expects a two-element array of tag and drawable; any other message
			                // is dropped.
			                Object[] objectArray = (Object[])msg.obj;
			                if (objectArray == null || objectArray.length != 2) {
			                    return ;
			                }
			                ImageView imageViewByTag = (ImageView) listView.findViewWithTag(objectArray[0]) ;
			                if (objectArray[1] == null || imageViewByTag == null) {
			                    return ;
			                }
			                imageViewByTag.setImageDrawable((Drawable)objectArray[1]) ;
			                // Only images that reached a view on screen are cached.
			                imageCache.put(objectArray[0].toString(), new SoftReference<Drawable>((Drawable)objectArray[1]));
			            }
			        };
			         // Every cache miss starts a new download thread, including each redraw of a
			         // row whose image is still loading.
			         WanghaoAdView.AdImageDownloadThread imageDownloadThread =adManager. new AdImageDownloadThread(data.getIconUrl(), adImageHandler) ;
			        imageDownloadThread.start();
			}			
			
			try {
				viewHolder.title.setText(data.getName());
				viewHolder.jianjie.setText(data.getJianjie());
				viewHolder.game_size.setText(data.getFileSize());
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			// Status 0 means downloadable, 1 downloading (progress bar, blank disabled button), 2
			// downloaded, 3 paused, 4 waiting and 5 launchable. Any other value only logs, so a
			// recycled row keeps its previous button state.
			switch (data.getDownloadStatus()) {
			case 0:
				viewHolder.btn_download.setText("下载");
				viewHolder.btn_download.setEnabled(true);
				viewHolder.download_progress.setVisibility(View.GONE);
				viewHolder.btn_download.setTextColor(Color.BLACK);
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				break;
			case 1:
				viewHolder.btn_download.setText("");
				viewHolder.btn_download.setEnabled(false);
				viewHolder.download_progress.setVisibility(View.VISIBLE);
				viewHolder.download_progress.setProgress( data.getDownloadProgress());
				viewHolder.btn_download.setTextColor(Color.BLACK);
				viewHolder.btn_download.setText("");
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				break;
			case 2:
				viewHolder.btn_download.setEnabled(true);
				viewHolder.download_progress.setVisibility(View.GONE);
				viewHolder.btn_download.setText("安装");
				// Only the install state uses white text on the detail button background.
				viewHolder.btn_download.setTextColor(Color.WHITE);
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "detail_download_btn_selector"));
				break;
			case 3:
				viewHolder.btn_download.setText("暂停中");
				viewHolder.btn_download.setEnabled(true);
				viewHolder.download_progress.setVisibility(View.GONE);
				viewHolder.btn_download.setTextColor(Color.BLACK);
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				break;
			case 4:
				viewHolder.btn_download.setText("等待..");
				viewHolder.btn_download.setEnabled(false);
				viewHolder.download_progress.setVisibility(View.GONE);
				viewHolder.btn_download.setTextColor(Color.BLACK);
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				break;
			case 5:
				viewHolder.btn_download.setText("启动");
				viewHolder.btn_download.setEnabled(true);
				viewHolder.download_progress.setVisibility(View.GONE);
				viewHolder.btn_download.setTextColor(Color.BLACK);
				viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				break;
			default:
				System.out.println("有其他非法状态==》"+data.getDownloadStatus());
		}

			// A new listener on each bind ties the button to this position's entity and holder,
			// which keeps recycled views from acting on an old row.
			viewHolder.btn_download.setOnClickListener(new DownloadOnClickListener(data, mContext, viewHolder, position));
			return convertView;
		}
	}
	/**
	 * Per-row view references, stored in each row view's tag by getView.
	 */
	protected class ListViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView jifen;
		public TextView jianjie;
		public TextView game_size;
		public ProgressBar download_progress;
		public Button btn_download;
		public LinearLayout wenzhang_list_item_layout;
	}
	/**
	 * 可根据文件大小来自动选择单位及保留小数点后一位，将字节为单位的数转换成B,K,M,G
	 * @param fileS 以字节为单位的文件大小
	 * @return 以适当的单位返回转换后的文件大小
	 */
	public static String FormetFileSize(long fileS) {
	// The thresholds are 1024, 1024² and 1024³ bytes, and the pattern keeps one decimal with an
	// optional integer part. Example: 1536 gives 1536/1024 = 1.5, so "1.5K"; 3221225472 gives 3.0,
	// so "3.0G"; 0 gives ".0B".
	DecimalFormat df = new DecimalFormat("#.0");
	String fileSizeString;
	if (fileS < 1024) {
	fileSizeString = df.format((double) fileS) + "B";
	} else if (fileS < 1048576) {
	fileSizeString = df.format((double) fileS / 1024) + "K";
	} else if (fileS < 1073741824) {
	fileSizeString = df.format((double) fileS / 1048576) + "M";
	} else {
	fileSizeString = df.format((double) fileS / 1073741824) + "G";
	}
	return fileSizeString;
	}
}
