/*
 * Keeps the context given last to init in a static field.
 */
package com.framework.Utils;

import android.content.Context;

public class Utils {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}
}
