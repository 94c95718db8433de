package com.ixvoro.applock;

import android.app.Activity;

public class MoreMainActivity extends Activity {
}
