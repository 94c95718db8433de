package com.ixvoro.applock;

import android.app.Activity;

public class FindPasswordActivity extends Activity {
}
