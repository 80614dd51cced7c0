/*
 * Holds one lazily made instance that stores the activity it was given last; each setActivity call
 * replaces the earlier one.
 */
package com.beatles.sanguosha.help;

import android.app.Activity;

public class PaymentHelp {

	private static PaymentHelp mHelp;
	private Activity mActivity;

	private PaymentHelp() {
	}

	public static PaymentHelp getHelp() {
		if (mHelp == null) {
			mHelp = new PaymentHelp();
		}
		return mHelp;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}
}
