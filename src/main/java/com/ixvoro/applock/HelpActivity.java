package com.ixvoro.applock;

import android.app.Activity;

public class HelpActivity extends Activity {
}
