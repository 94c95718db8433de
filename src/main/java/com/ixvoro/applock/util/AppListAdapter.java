/*
 * Binds app-selection list rows to the Program list held by AppSelectActivity. It reads
 * getCurAppList on every call, so counts and rows follow whatever list the activity holds at that
 * moment. Each row shows the program name, a checkbox ticked only for the lock status, and the
 * icon decoded from the program's stored icon bytes.
 */
package com.ixvoro.applock.util;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.applock.AppSelectActivity;
import com.ixvoro.applock.R;
import com.ixvoro.applock.entity.AppItemHolder;
import com.ixvoro.applock.entity.Program;

public class AppListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	/**
	 * Refers to the row being bound and is reassigned on each getView call, so it only means
	 * something inside that call.
	 */
	private AppItemHolder holder = null;
	private String tag = "WH";
	private AppSelectActivity context = null;

	public AppListAdapter(AppSelectActivity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return context.getCurAppList().size();
	}

	@Override
	public Object getItem(int position) {
		return context.getCurAppList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id points to a different program once the list changes.
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		// The first use of a row inflates the layout and caches its child views in the tag;
		// recycled rows get them back through getTag, which avoids repeated lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.app_select_list_item, null);
			holder = new AppItemHolder();
			holder.appCheckbox = (CheckBox) view
					.findViewById(R.id.app_checkbox);
			holder.appIcon = (ImageView) view.findViewById(R.id.app_icon);
			holder.appName = (TextView) view.findViewById(R.id.app_name);
			view.setTag(holder);
		} else {
			holder = (AppItemHolder) view.getTag();
		}
		Program p = context.getCurAppList().get(index);
		holder.appName.setText(p.getName());
		holder.appCheckbox.setChecked(p.getStatus() == ConstantUtil.APP_STATUS_LOCK);

		// A recycled row drops the previous row's icon; a null or empty icon leaves it blank.
		holder.appIcon.setImageBitmap(null);
		if (p.getIcon() == null) {
			Log.i(tag, "icon null ========>");
		} else {
			if (p.getIcon().length > 0) {
				// decodeByteArray returns null for bytes it can't decode, which leaves the icon
				// blank.
				holder.appIcon.setImageBitmap(BitmapFactory.decodeByteArray(
						p.getIcon(), 0, p.getIcon().length));
			}
		}

		return view;
	}

}
