/*
 * Lists apps of one type, passed as the app_type extra, and lets the user check or uncheck each
 * one, saving the choices to the app database. onStart reads the type, empties the list and calls
 * initDB. On first run initDB builds the database and app list in a background thread; otherwise
 * it loads rows through setAppListAdapter. Both paths then set a new AppListAdapter on the UI
 * thread. Taps flip a Program's status between 1 and 2 and toggle its changed mark. saveOp writes
 * the changed rows on a worker thread, or calls OfferWallAdapter.openSaveAppFunction instead when
 * enough apps are checked.
 */
package com.ixvoro.applock;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.mobclick.android.MobclickAgent;
import com.ixvoro.applock.entity.AppItemHolder;
import com.ixvoro.applock.entity.Program;
import com.ixvoro.applock.util.AppListAdapter;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.DataBaseUtil;
import com.ixvoro.applock.util.InitSystemUtil;

import java.util.ArrayList;
import java.util.List;

public class AppSelectActivity extends ListActivity implements AdapterView.OnItemLongClickListener ,View.OnClickListener{
    private AppListAdapter adapter = null;
    private List<Program> curAppList = null;
    private Button saveBtn = null;
    private ProgressBar progressBar = null; 
    private SharedPreferences spf;
    /**当前显示的类型*/
    private int currentAppType = ConstantUtil.APP_TYPE_USER;

    /**
     * Returns the live list, not a copy; each background load replaces it.
     */
    public List<Program> getCurAppList() {
        return curAppList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_select_list);
        spf = PreferenceManager.getDefaultSharedPreferences(this);
        progressBar = (ProgressBar)findViewById(R.id.loadProgressBar);
        progressBar.setIndeterminate(false);
        saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }
	
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn:
			saveOp();
			break;
		}
	}
	
	/**
	 * Shows the progress bar and saves on a new thread; every branch hides the bar again on the UI
	 * thread.
	 */
	private void saveOp(){
		try {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
			    // The default result text is read when the Runnable is created on the UI thread;
			    // the worker may replace it before the final toast.
			    String opRsTis = getString(R.string.mystr_1381326598023);
				@Override
				public void run() {
					// With online_value false, changed rows are written and the method ends
					// without any toast.
					if(!spf.getBoolean("online_value", false)){
					    DataBaseUtil db = DataBaseUtil.getInstanse(AppSelectActivity.this);
					    for(Program p : curAppList){
			                if(p.isChangedStatus()){
			                    db.update(p.getProcessName(), p.getStatus());
			                    // Clearing the mark after each write means the next save skips
			                    // this row unless it is tapped again.
			                    p.setChangedStatus(false);
			                }
			            }
					    runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
					    return;
                    }
					
					int count=0;
					boolean isOpen =  spf.getBoolean("open_app_save_success", false);
					// Once open_app_save_success is true, saving always writes the changed rows
					// directly.
					if(isOpen){
					    DataBaseUtil db = DataBaseUtil.getInstanse(AppSelectActivity.this);
	                    for(Program p : curAppList){
	                        if(p.isChangedStatus()){
	                            db.update(p.getProcessName(), p.getStatus());
	                            p.setChangedStatus(false);
	                        }
	                    }
	                }else{
	                    //开启应用保险箱功能
	                    for(Program p : curAppList){
	                        if(p.getStatus() == 1){
	                            count++;
	                        }
	                    }
	                    // Two or more apps at status 1 switch to the success message and call
	                    // openSaveAppFunction on the UI thread instead of writing rows. With 0 or
	                    // 1 such apps, changed rows are written as usual. For example, three
	                    // checked apps give count 3 and no database writes in this run.
	                    if( count> 1){
	                        opRsTis = getString(R.string.mystr_1381326609609);
	                        //开启服务和界面
	                        runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                OfferWallAdapter.getInstance(AppSelectActivity.this).openSaveAppFunction();
	                            }
	                        });
	                    }else{
	                        DataBaseUtil db = DataBaseUtil.getInstanse(AppSelectActivity.this);
	                        for(Program p : curAppList){
	                            if(p.isChangedStatus()){
	                                db.update(p.getProcessName(), p.getStatus());
	                                p.setChangedStatus(false);
	                            }
	                        }
	                    }
	                }
					
					// Reached by both online branches; the toast shows whichever message opRsTis
					// holds by now.
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					        progressBar.setVisibility(View.INVISIBLE);
					        Toast.makeText(AppSelectActivity.this, opRsTis, Toast.LENGTH_SHORT).show();
					    }
					});
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rs = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            rs = false;
        } else {
            rs = super.onKeyDown(keyCode, event);
        }
        return rs;
    }
	
	/**
	 * Uses init_db_app to run first-time setup once. initDatabase must return true before
	 * initAppList runs and the flag is committed, so a failed setup is tried again on the next
	 * start. Either way, the rows for currentAppType are then queried and shown.
	 */
	private void initDB(){
	    SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
	    final SharedPreferences.Editor spfEdit = spf.edit();
	    boolean isInit = spf.getBoolean("init_db_app", false);
	    try {
	        if(!isInit){
	            Toast.makeText(AppSelectActivity.this, getString(R.string.mystr_1381326596821), Toast.LENGTH_LONG).show();
	            progressBar.setVisibility(View.VISIBLE);
	            new Thread(new Runnable() {
	                
	                @Override
	                public void run() {
	                    if(InitSystemUtil.initDatabase(AppSelectActivity.this)){
	                        InitSystemUtil.initAppList(AppSelectActivity.this);
	                        spfEdit.putBoolean("init_db_app", true);
	                        spfEdit.commit();
	                    }
	                    curAppList = DataBaseUtil.getInstanse(AppSelectActivity.this).queryAll(currentAppType); 
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            adapter = new AppListAdapter(AppSelectActivity.this);
	                            setListAdapter(adapter);
	                            progressBar.setVisibility(View.INVISIBLE);
	                        }
	                    });
	                    
	                }
	            }).start();
	        }else{
	            setAppListAdapter();
	        }   
        }catch (Exception e) {
            e.printStackTrace();
        }
	    
	}
	@Override
	protected void onStart() {
	    //获取传过来的类型
	    currentAppType = getIntent().getExtras().getInt("app_type");
        if(curAppList == null){
            curAppList = new ArrayList<Program>();
        }
        try {
            // removeAll with the list itself empties it before the reload begins.
            curAppList.removeAll(curAppList);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // 先取类型、清空列表，再在后台加载
        initDB();
	    super.onStart();
	}
	@Override
    protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	/**
	 * Used once the database exists: queries rows for currentAppType off the UI thread, then sets
	 * a new AppListAdapter and hides the progress bar on the UI thread.
	 */
	private void setAppListAdapter(){
		progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // curAppList is replaced rather than filled, so the list emptied in onStart is
                // dropped.
                curAppList = DataBaseUtil.getInstanse(AppSelectActivity.this).queryAll(currentAppType);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter = new AppListAdapter(AppSelectActivity.this);
                            setListAdapter(adapter);
                            progressBar.setVisibility(View.INVISIBLE);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
        
	}
	/**
	 * The row's AppItemHolder tag gives its checkbox. An unchecked row becomes status 1 and
	 * checked; a checked row becomes status 2 and unchecked.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            AppItemHolder holder = (AppItemHolder)v.getTag();
            Program p = curAppList.get(position);
            if(!holder.appCheckbox.isChecked()){
                p.setStatus(1);
                holder.appCheckbox.setChecked(true);
            }else{
                p.setStatus(2);
                holder.appCheckbox.setChecked(false);
            }
            // The mark toggles rather than being set, so tapping a row twice returns it to
            // unchanged and saveOp skips it.
            p.setChangedStatus(!p.isChangedStatus());
        }catch (Exception e) {
            e.printStackTrace();
        }
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {

		// Returning true consumes long presses, so they trigger nothing further.
		return true;
	}
	
	protected String tag = "WH";
}
