package com.ixvoro.applock.util;

import com.drameria.ad.WanghaoAdView;

public class MD5EncodeUtil {
	/** 小写十六进制的 MD5 摘要 */
	public static String getMd5Value(String sSecret) {
		// Saved password digests depend on WanghaoAdView.getMd5Value; changing it locks out
		// existing passwords.
		return WanghaoAdView.getMd5Value(sSecret);
	}
}
