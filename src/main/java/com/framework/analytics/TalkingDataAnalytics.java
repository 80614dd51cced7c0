/*
 * Stores an activity and a TalkingData account in static fields, so the instance setters write
 * values that every instance shares.
 */
package com.framework.analytics;

import android.app.Activity;

import com.tendcloud.tenddata.TDGAAccount;

public class TalkingDataAnalytics {

	private static Activity mActivity;
	private static TDGAAccount mAccount;

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setTDGAAccount(TDGAAccount account) {
		mAccount = account;
	}
}
