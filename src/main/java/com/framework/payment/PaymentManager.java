/*
 * Routes the game's payment lifecycle to the two channel classes and sends results back to Lua.
 * One lazily made instance is shared. setActivity sets up Google Play billing with this class's
 * key and request code each time it is called. Pause, resume and destroy reach PMMimopay, and
 * destroy also reaches PMGooglePay.
 */
package com.framework.payment;

import android.app.Activity;

import com.alvevex.paygoogle.PMGooglePay;
import com.alvevex.paygoogle.PMMimopay;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

import java.util.HashMap;

public class PaymentManager implements IPayment {

	/** The request code that game.onActivityResult routes to Google Play billing. */
	public static final int GOOGLE_PAY_REQUEST = 20001;
	/** The app's Google Play licence key: a placeholder, as PMMimopay's merchant code is. */
	private static final String GOOGLE_PAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

	private static PaymentManager mManager;
	private Activity mActivity;

	private PaymentManager() {
	}

	public static PaymentManager getManager() {
		if (mManager == null) {
			mManager = new PaymentManager();
		}
		return mManager;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
		PMGooglePay.getInstance().initGooglePay(activity, GOOGLE_PAY_KEY, GOOGLE_PAY_REQUEST);
	}

	public void onPause() {
		PMMimopay.getInstance().on_pause();
	}

	public void onResume() {
		PMMimopay.getInstance().on_resume();
	}

	public void onDestroy() {
		PMMimopay.getInstance().on_destroy();
		PMGooglePay.getInstance().onDestroy();
	}

	/** Hands the map, as one JSON object, to the Lua function through the engine's bridge. */
	public void lua_call(int luaFunc, HashMap<String, Object> args) {
		// For example, a map holding valueType "loginout" reaches the Lua function as the single
		// string {"valueType":"loginout"}, as the tests read it.
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, new JSONObject(args).toString());
	}
}
