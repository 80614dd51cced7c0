/*
 * Keeps one lazily made instance whose methods only pass activity resume and pause, process exit
 * and account logout on to the DataEye SDK, so the caller decides the order of calls.
 */
package com.alvevex.paygoogle;

import android.app.Activity;

import com.dataeye.DCAccount;
import com.dataeye.DCAgent;

public class PMDataEye {

	private static PMDataEye mDataEye;

	private PMDataEye() {
	}

	public static PMDataEye getInstance() {
		if (mDataEye == null) {
			mDataEye = new PMDataEye();
		}
		return mDataEye;
	}

	public void onResume(Activity mAc) {
		DCAgent.onResume(mAc);
	}

	public void onPause(Activity mAc) {
		DCAgent.onPause(mAc);
	}

	public void onDestroy() {
		DCAgent.onKillProcessOrExit();
	}

	public void logout() {
		DCAccount.logout();
	}
}
