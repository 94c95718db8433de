package com.ixvoro.applock;

import android.app.Activity;

public class FileLockerMainActivity extends Activity {
}
