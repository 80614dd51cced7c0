/*
 * Prepares a Mimopay payment page and the Lua logout notification. login and initMimopay store the
 * activity and Lua callback id; login also stores the payment object and channel id. showGoodList
 * builds a load URL from domain, api, uid, selectGold, the order code and an MD5 key, then shows
 * it in a WebView inside a dialog. logout resets loginCode, tells the Lua callback, and ends the
 * PMDataEye session.
 */
package com.alvevex.paygoogle;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.framework.payment.IPayment;
import com.framework.payment.PaymentManager;

import java.util.HashMap;
import java.util.Map;

public class PMMimopay {

	/**
	 * Reset to 0 by logout.
	 */
	private int loginCode = 0;
	private String resultCallback;
	private String sid;
	private Activity mAc;
	private WebView mWebView;
	private ImageView mCircleImg;
	private boolean mbGateway = true;
	private String uid;
	private int lua_call;

	private final int TELKOMSEL = 3;
	private final int BAX_KlikPay = 4;
	private final int Mandiri = 5;

	private final int ATM_BCA = 6;
	private final int ATM_BERSAMA = 7;
	private final int TELKOMSEL_Voucher = 8;

	private final int SpinFUN = 9;
	private final int IndiHome = 10;
	private final int Smartfren = 11;

	private final int Sevelin = 12;
	private final int XL_Potong_Pulsa = 13;
	private final int XL_Voucher = 14;

	private final int Celcom = 15;
	private final int Maxis = 16;
	private final int DiGi = 17;

	private int payType;

	private boolean mQuietMode = false;

	/**
	 * domain already includes the scheme, so URLs are built from domain and not from HTTP.
	 */
	private String HTTP = "https://", domain = "https://gateway.mimopay.com",api=null;

	private final String merchantCode = "YOUR_MERCHANT_CODE";

	private String selectGold=null,secretKeyStaging = null;

	private String secretKeyGateway=null;

	private String channelId=null;

	private   Map<Integer,String> loadMap = null;
	
	TextView lanjut;
	Dialog dialog;
	private IPayment payment;

	private static PMMimopay mMop;
	private  PMMimopay(){
		
	}
	/**
	 * Returns one shared instance, creating it on first use.
	 */
	public static PMMimopay getInstance(){
		if(mMop == null){
			mMop = new PMMimopay();
		}
		
		return mMop;
	}
	
	/**
	 * Only stores its arguments, so showGoodList and logout later use this activity's callback id.
	 */
	public void login(Activity mAc,int lua_call,IPayment payment,String channelId){
		this.mAc = mAc;
		this.lua_call = lua_call;
		this.payment = payment;
		this.channelId = channelId;
		
	}

	/**
	 * Overwrites the same activity and callback id that login sets.
	 */
	void initMimopay(Activity mAc,int lua_call,int paymentid,String orderCode){
		this.mAc = mAc;
		this.lua_call = lua_call;
	}
	
	
	public void showGoodList(Activity mAc,String mOrderCode){
		
		// The key is the MD5 of the order code, the merchant code and the gateway secret joined in
		// that order. The URL path is api/load/uid/amount+gold/merchant/order/IDR/0/key.
		String apikey = MD5.GetMD5Code(mOrderCode + "YOUR_MERCHANT_CODE" + secretKeyGateway);
		// domain already carries the scheme
		String url = domain + "/" + api + "/load/" + uid + "/" + selectGold + "+gold/"+ "YOUR_MERCHANT_CODE"+"/"+mOrderCode+"/IDR/"+0+"/"+apikey;
		game.print("URL地址"+url);
		
		dialog = new Dialog(mAc,R.style.dialog);

		//自定义窗口
		View dview = LayoutInflater.from(mAc).inflate(R.layout.ui_dialog,null);

		dialog.setContentView(dview);

		//设置所有控件
		mWebView = (WebView) dview.findViewById(R.id. webview);

		// The WebView gets the full display size, while the dialog window below is set to three
		// quarters of the width. For example, a 1920x1080 display gives a 1920x1080 WebView inside
		// a 1440x1080 window.
		int width =  mAc.getWindowManager().getDefaultDisplay().getWidth();
		int height =  mAc.getWindowManager().getDefaultDisplay().getHeight();

		Log.e("长度="+width,"宽度="+height);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
				width,
				height
		));
		//加载页面
		mWebView.loadUrl(url);

		//设置大小
		WindowManager m = mAc.getWindowManager();

		Display d = m.getDefaultDisplay();

		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (d.getWidth() * 3) / 4;
		p.height = d.getHeight();
		dialog.getWindow().setAttributes(p);

		dialog.show();
	}
	
	// 登出
			public void logout() {
				// Uses the lua_call stored by login or initMimopay, so one of them must run first.
				game.print( "Do logout");
				loginCode = 0;


				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("valueType", "loginout");
				PaymentManager.getManager().lua_call(lua_call, hashmap);
				
				//退出登录接口--游戏活动部分结束
				PMDataEye.getInstance().logout();
			}
	

	/**
	 * These lifecycle hooks do nothing.
	 */
	public void on_pause() {

	}

	public void on_resume() {

	}

	public void on_destroy() {

	}
	
	
}
