/*
 * Bundles one app item's icon, name and checkbox views as plain public fields, with no behavior of
 * its own.
 */
package com.ixvoro.applock.entity;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class AppItemHolder {
    public ImageView appIcon;
    public TextView appName;
    public CheckBox appCheckbox;
}
