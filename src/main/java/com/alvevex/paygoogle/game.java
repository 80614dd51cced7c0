/*
 * Main Cocos2d-x activity. It loads the native library "game" and, on create, sets fullscreen and
 * keep-screen-on flags, a TalkingData anonymous account keyed by device id, PaymentHelp and
 * PaymentManager. It forwards pause, resume and destroy to PMDataEye, TalkingData, PaymentManager
 * and Facebook app events. Activity results with the Google Pay request code go to PMGooglePay and
 * then to the Facebook CallbackManager; all others go only to the CallbackManager. The static
 * print is the logger used across the package.
 */
package com.alvevex.paygoogle;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.beatles.sanguosha.help.PaymentHelp;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.framework.Utils.Utils;
import com.framework.analytics.TalkingDataAnalytics;
import com.framework.payment.PaymentManager;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;

public  class game extends Cocos2dxActivity{

	public  static  final String TAG1="====google play====";
	public  static final boolean isDebug = true;

	public  static final int reTryCount=3;

	/**
	 * Writes at error level under TAG1 while isDebug is true; since isDebug is a constant,
	 * changing it needs a rebuild.
	 */
	public  static void print(String value)
	{
		if(isDebug)
		{
		    Log.e(TAG1,value);
		}
	}
	 public CallbackManager mCallbackManager;

	static {
		// Runs when the class is initialised, so the native code is loaded before any instance
		// exists.
		System.loadLibrary("game");
	}

	public boolean isStartGame = false;

	public int currentCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first so that onActivityResult always has a manager to forward to.
		mCallbackManager = CallbackManager.Factory.create();


		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TalkingDataAnalytics ta = new TalkingDataAnalytics();
		ta.setActivity(this);

		// Uses the device id as the account id, marked anonymous.
		TDGAAccount act = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
		act.setAccountType(TDGAAccount.AccountType.ANONYMOUS);

		ta.setTDGAAccount(act);

		PaymentHelp pm_hp = PaymentHelp.getHelp();
		pm_hp.setActivity(this);

		// Logs the key hash of every signing certificate of this package
		try {
			// Logs a Base64 SHA-1 digest of each signing certificate, the key-hash form that the
			// Facebook SDK checks.
			PackageInfo info = getPackageManager().getPackageInfo("com.alvevex.paygoogle", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("NameNotFountException",e.toString());

		} catch (NoSuchAlgorithmException e) {
			Log.e("NoSuchAlgorithmExceptio", e.toString());
		}

		Utils.init(getContext());



		// Only registers this activity with PaymentManager.
		checkNetwork();
	}

	public  void checkNetwork(){

		PaymentManager pm = PaymentManager.getManager();
		pm.setActivity(this);


	}

	@Override
	protected void onPause(){
		super.onPause();

		PMDataEye.getInstance().onPause(this);
		TalkingDataGA.onPause(this);
		PaymentManager.getManager().onPause();


		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		PMDataEye.getInstance().onResume(this);
		TalkingDataGA.onResume(this);
		PaymentManager.getManager().onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// The modules are shut down before super.onDestroy, while the activity is still valid.
		PMDataEye.getInstance().onDestroy();
		PaymentManager.getManager().onDestroy();
		super.onDestroy();

	}

	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data)
     {
		// The Google Pay path also goes to the Facebook manager, so both receive that result.
		if(requestCode==PaymentManager.GOOGLE_PAY_REQUEST)
		{
			PMGooglePay.getInstance().onActivityResult(this,requestCode, resultCode, data);
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}



     }
}
