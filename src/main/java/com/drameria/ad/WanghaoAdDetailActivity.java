/*
 * Shows an ad entry's detail page in a WebView with browser-style back, forward, refresh and
 * open-externally buttons, plus a download bar whose buttons send add, delete and install requests
 * to WanghaoAdDownloadService. onCreate reads the entry and the toolbar mode from the launching
 * intent and loads the entry's detail URL. As links are followed, the WebView client keeps the
 * current page URL and the back and forward button states up to date. While the activity is
 * resumed, a broadcast receiver matches download tasks by the entry's name and either updates the
 * progress bar or switches to the install state. onClick routes each button by comparing view ids
 * looked up by name through ResourcesUtil.
 */
package com.drameria.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.ResourcesUtil;

public class WanghaoAdDetailActivity extends Activity implements View.OnClickListener {

	private ImageButton downloadBtn, favoriteBtn;

	private LinearLayout downloadToolbar, processToolbar, progressBar;

	private ProgressBar downloadProcess;

	private WebView web = null;

	// 当前数据
	private AdAppEntity currentShowData;

	/**
	 * True when launched from the app list; the list button then just finishes to return to it
	 * instead of starting a new list activity.
	 */
	boolean fromAppList = false;

	/**
	 * Read from the showBottomToolBar extra, default 1: 0 shows the download toolbar and any other
	 * value shows the browser toolbar.
	 */
	int showBottomToolBar = 1;

	/**
	 * Created anew in each onResume and unregistered in onPause, so it only exists while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver mReceiver;

	ImageButton browserPreviewPageBtn = null, browserNextPageBtn = null;

	/**
	 * URL the WebView was last sent to; the refresh and open-in-browser buttons use it, so every
	 * intercepted navigation must update it.
	 */
	protected String currentPageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourcesUtil.getLayoutId(this, "detail"));

		favoriteBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(this, "favorite"));
		favoriteBtn.setOnClickListener(this);

		findViewById(ResourcesUtil.getViewId(this, "back")).setOnClickListener(this);
		findViewById(ResourcesUtil.getViewId(this, "share")).setOnClickListener(this);
		findViewById(ResourcesUtil.getViewId(this, "del")).setOnClickListener(this);
		findViewById(ResourcesUtil.getViewId(this, "refresh_page_btn")).setOnClickListener(this); // 刷新
		findViewById(ResourcesUtil.getViewId(this, "out_page_btn")).setOnClickListener(this); // 用浏览器打开
		findViewById(ResourcesUtil.getViewId(this, "exit_page_btn")).setOnClickListener(this); // 退出
		
		browserNextPageBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(this, "next_page_btn"));
		browserPreviewPageBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(this, "preview_page_btn"));
		browserPreviewPageBtn.setOnClickListener(this);
		browserNextPageBtn.setOnClickListener(this);
		
		// 默认 前进和后退是灰色
		browserPreviewPageBtn.setEnabled(false);
		browserNextPageBtn.setEnabled(false);
		
		findViewById(ResourcesUtil.getViewId(this, "btn_top_comments")).setOnClickListener(this);

		downloadBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(this, "download_btn"));
		downloadBtn.setOnClickListener(this);

		downloadProcess = (ProgressBar) findViewById(ResourcesUtil.getViewId(this, "download_progress"));

		processToolbar = (LinearLayout) findViewById(ResourcesUtil.getViewId(this, "process_toolbar"));
		downloadToolbar = (LinearLayout) findViewById(ResourcesUtil.getViewId(this, "download_toolbar"));

		web = (WebView) findViewById(ResourcesUtil.getViewId(this, "webView"));
		progressBar = (LinearLayout) findViewById(ResourcesUtil.getViewId(this, "progressBar"));

		showBottomToolBar = getIntent().getIntExtra("showBottomToolBar", 1);

		// Settings and clients must be installed before showData loads the first URL, so that the
		// first load already goes through them.
		websSetting();

		try {
			currentShowData = (AdAppEntity) getIntent().getExtras().get("data");
			fromAppList = getIntent().getBooleanExtra("fromAppList", false);
			
			currentPageUrl = currentShowData.getDetail_url(); 
			if (currentShowData != null) {
				// Status 2 is the state in which the download button shows the start icon and
				// sends OP_INSTALL instead of OP_ADD (see onClick).
				if (currentShowData.getDownloadStatus() == 2) {
					processToolbar.setVisibility(View.GONE);
					downloadToolbar.setVisibility(View.VISIBLE);
					downloadBtn.setImageResource(ResourcesUtil.getDrawableId(this, "icon_start_game"));
				} 
				showData(currentShowData.getDetail_url());
			}			
		} catch (Exception e) {
			// A failure while reading the extras is only printed, and the page is then not loaded.
			e.printStackTrace();
		}

		if (showBottomToolBar == 0) {
			findViewById(ResourcesUtil.getViewId(this, "browser_bottom_toolbar")).setVisibility(View.GONE);
			findViewById(ResourcesUtil.getViewId(this, "download_bottom_toolbar")).setVisibility(View.VISIBLE);
		} else {
			findViewById(ResourcesUtil.getViewId(this, "browser_bottom_toolbar")).setVisibility(View.VISIBLE);
			findViewById(ResourcesUtil.getViewId(this, "download_bottom_toolbar")).setVisibility(View.GONE);
		}
		
	}

	public void onResume() {
		super.onResume();

		// Starts the service with OP_REFRESH each time the activity comes to the front, then
		// listens for download message broadcasts.
		Intent refreshIntent = new Intent();
		refreshIntent.setClass(this, WanghaoAdDownloadService.class);
		refreshIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_REFRESH);
		startService(refreshIntent);

		// 接收广播
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				WanghaoAdMyMapEntity myMAP = (WanghaoAdMyMapEntity) intent.getSerializableExtra("task");
				if (myMAP != null && myMAP.map != null) {
					// The task map is keyed by entry name, so only the entry shown here changes
					// this screen; status 2 switches to the install state, and any other status
					// shows the reported progress.
					if (myMAP.map.containsKey(currentShowData.getName())) {
						if (myMAP.map.get(currentShowData.getName()).getDownloadStatus() == 2) {
							processToolbar.setVisibility(View.GONE);
							downloadToolbar.setVisibility(View.VISIBLE);
							downloadBtn.setImageResource(ResourcesUtil.getDrawableId(context, "icon_start_game"));
							currentShowData.setDownloadStatus(2);
						} else {
							processToolbar.setVisibility(View.VISIBLE);
							downloadToolbar.setVisibility(View.GONE);
							downloadProcess.setProgress(myMAP.map.get(currentShowData.getName()).getDownloadProgress());
						}
					}
				} else {
					System.out.println("下载进度");
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter("com.drameria.ad.download.message");
		registerReceiver(mReceiver, intentFilter);
	}

	public void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume; each resume creates a new receiver, and each
		// one is removed again here.
		unregisterReceiver(mReceiver);
	}

	private void showData(String url) {
		web.loadUrl(url);

	}
	
	protected long lastUpdate;
	
	private void websSetting() {

		web.setHorizontalScrollBarEnabled(false);// 水平不显示小方块
		web.setHorizontalScrollbarOverlay(false);

		web.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

		web.setVerticalScrollBarEnabled(true);
		web.setVerticalScrollbarOverlay(true);

		// 缩放及 Javascript 支持
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(false);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setPluginsEnabled(true);
		web.setBackgroundColor(Color.TRANSPARENT);

		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the URL in this same view keeps navigation inside the activity;
					// returning true tells the WebView the load is already handled.
					view.loadUrl(url); 
					// The history updates only once the new page loads; the page left behind is
					// the one to go back to.
					if(view.getUrl() != null){ 
						browserPreviewPageBtn.setEnabled(true);
					} 
					if(web.canGoForward()){ 
						browserNextPageBtn.setEnabled(true);
					}
					currentPageUrl = url;
					return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Network images are blocked while a page loads and unblocked in onPageFinished,
				// so text appears before the pictures arrive.
				web.getSettings().setBlockNetworkImage(true);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				web.getSettings().setBlockNetworkImage(false);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Hides the loading indicator on a failed load as well as on a finished one.
				progressBar.setVisibility(View.GONE);
			}
		});

		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are not handled in the WebView: the URL is handed to whichever app
				// handles ACTION_VIEW for it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/**
	 * Returns the bitmap at once, still blank; it is filled later on the UI thread, when the
	 * WebView reports its first new picture after loading baseUrl laid out at width by height. It
	 * also replaces the WebViewClient set in websSetting with one that does nothing when a page
	 * finishes.
	 */
	public Bitmap catchWebScreenshot(final WebView webView, final int width, final int height, final String baseUrl, final String content) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
					}
					
				});
				webView.setPictureListener(new WebView.PictureListener() {
					@Override
					public void onNewPicture(WebView view, Picture picture) {
						Canvas canvas = new Canvas(bitmap);
						view.draw(canvas);
						// Clearing the listener after one draw means only the first picture is
						// captured.
						webView.setPictureListener(null);
					}
				});
				webView.layout(0, 0, width, height);
				webView.loadUrl(baseUrl);
			}
		});
		return bitmap;
	}
	
	 

	@Override
	public void onClick(View v) {
		try {

			// Ids are resolved by name on each click; the whole chain is inside a try, so an
			// exception in any branch is only printed.
			if (v.getId() == ResourcesUtil.getViewId(this, "favorite")) {
				// The favorite button reloads the entry's original detail URL, not the current
				// page.
				showData(currentShowData.getDetail_url()); 
			} else if (v.getId() == ResourcesUtil.getViewId(this, "back")) {
				this.finish();
			} else if (v.getId() == ResourcesUtil.getViewId(this, "del")) {

				Intent intent = new Intent();
				intent.setClass(this, WanghaoAdDownloadService.class);
				intent.putExtra("data", currentShowData);
				intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_DEL);
				startService(intent);

				// After the delete request the download bar is shown again right away, without
				// waiting for a broadcast.
				processToolbar.setVisibility(View.GONE);
				downloadToolbar.setVisibility(View.VISIBLE);

			} else if (v.getId() == ResourcesUtil.getViewId(this, "share")) {
				try {
					Intent moreIntentShare = new Intent(Intent.ACTION_SEND);
					moreIntentShare.setType("text/plain");
					moreIntentShare.putExtra(Intent.EXTRA_SUBJECT, currentShowData.getName());
					// Shares the name, the getJianjie text and the detail URL as plain text
					// through a chooser.
					moreIntentShare.putExtra(Intent.EXTRA_TEXT, "《" + currentShowData.getName() + "》," + currentShowData.getJianjie() + "," + "详情点击：" + currentShowData.getDetail_url() + "，更多精彩内容尽在http://www.appsite.example");
					startActivity(Intent.createChooser(moreIntentShare, "分享《" + currentShowData.getName() + "》"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (v.getId() == ResourcesUtil.getViewId(this, "download_btn")) {

				// Status 2 asks the service to install; any other status asks it to add the
				// download.
				if (currentShowData.getDownloadStatus() == 2) {
					Intent intent = new Intent();
					intent.setClass(this, WanghaoAdDownloadService.class);
					intent.putExtra("data", currentShowData);
					intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_INSTALL);
					startService(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(this, WanghaoAdDownloadService.class);
					intent.putExtra("data", currentShowData);
					intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_ADD);
					startService(intent);
				}
				
			} else if (v.getId() == ResourcesUtil.getViewId(this, "btn_top_comments")) {
				
				if (fromAppList) {
					this.finish();
				} else {
					// Otherwise opens the app list, passing the list type from WanghaoAdView as
					// isJifenWall, and closes this page so it is not left under the list.
					startActivity(new Intent(WanghaoAdDetailActivity.this, WanghaoAdAppListActivity.class).putExtra("isJifenWall", WanghaoAdView.getAdListType(WanghaoAdDetailActivity.this)));
					finish();
				}
				
			} else if (v.getId() == ResourcesUtil.getViewId(this, "refresh_page_btn")) {
				
				// Reloads the last intercepted URL rather than the initial detail URL.
				showData(currentPageUrl);
				
			} else if (v.getId() == ResourcesUtil.getViewId(this, "out_page_btn")) {
				
				Intent intent = new Intent();        
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(currentPageUrl));
	            startActivity(intent);
	            
			} else if (v.getId() == ResourcesUtil.getViewId(this, "exit_page_btn")) {
				
				finish();
				
			} else if (v.getId() == ResourcesUtil.getViewId(this, "next_page_btn")) { 
				if(web.canGoForward()){  
					web.goForward();  
					browserPreviewPageBtn.setEnabled(true);
					// The button is disabled once the history end is reached; going back enables
					// it again.
					if(!web.canGoForward()){ 
						browserNextPageBtn.setEnabled(false);
					} 
				}  
			} else if (v.getId() == ResourcesUtil.getViewId(this, "preview_page_btn")) { 
				if(web.canGoBack()){  
					web.goBack();
					// Mirrors the forward branch: after going back, forward is possible again, and
					// the back button is disabled once the start of history is reached.
					browserNextPageBtn.setEnabled(true);
					if(!web.canGoBack()){ 
						browserPreviewPageBtn.setEnabled(false);
					} 
				}  
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap captureWebView(WebView webView) {
		// Draws the whole captured page, which may be larger than the view, into a bitmap of the
		// picture's width and height.
		Picture snapShot = webView.capturePicture();
		Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		snapShot.draw(canvas);
		return bmp;
	}

	
}
