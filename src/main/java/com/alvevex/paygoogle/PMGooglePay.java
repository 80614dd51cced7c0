/*
 * Runs Google Play in-app billing for the game through IabHelper. initGooglePay starts the helper;
 * once setup succeeds it queries the inventory and consumes, in one batch, any item still owned
 * among the SKUs in mSkus. pay stores the SKU, order code, price and Lua callback id in this
 * singleton, then launches the purchase flow with the order code as the developer payload. The
 * outcome returns through onActivityResult to the helper, which calls mPurchaseFinishedListener.
 * After the checks pass, that listener reports to Lua and the analytics services and consumes the
 * item. initGooglePay must run before pay, and only one order is tracked at a time.
 */
package com.alvevex.paygoogle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.dataeye.DCVirtualCurrency;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.framework.payment.PaymentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PMGooglePay
{
	/**
	 * Prefix put in front of every log line written by this class.
	 */
	public static final String GooglePayTag = "=====+++++Google Pay+++++=====       ";
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static PMGooglePay mPay = null;
	
	/**
	 * Null before initGooglePay and after onDestroy; every listener checks it and returns early
	 * when it is null.
	 */
	private IabHelper mHelper;
	/**
	 * Request code handed to launchPurchaseFlow so the helper can recognise the matching activity
	 * result.
	 */
	private int mRcRequest;
	
	/**
	 * Only these SKUs are examined after setup, so an owned item with any other SKU is never
	 * consumed here.
	 */
	private String mSkus[]={
			"flb1",
			"flb2",
			"flb3",
			"flb4",
			"flb5",
			"flb6",
			"flb7",
			"flb8"
	};
	
	/**
	 * Order state written by pay and read later by the purchase callback; a second pay before that
	 * callback replaces it.
	 */
	private String mCurSku;
	private String mOrderCode;
	private String mPrice;
	/**
	 * Id of the Lua function that receives the success map.
	 */
	private int mLua_call;
	
	private PMGooglePay()
	{
		
	}
	
	public static PMGooglePay getInstance()
	{
		if(mPay==null)
		{
			mPay = new PMGooglePay();
		}
		
		return mPay;
	}
	
	/**
	 * Stores the request code and builds the helper from the key, and returns before setup
	 * finishes, because setup is asynchronous.
	 */
	public void initGooglePay(Activity mAct,String base64EncodedPublicKey,final int RC_REQUEST)
	{
		mRcRequest = RC_REQUEST;
		mHelper = new IabHelper(mAct, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				game.print(GooglePayTag+"startSetup...");
				
               // The inventory query is only started from inside this callback, so it never runs
               // against a helper that failed setup.
               if (!result.isSuccess()) 
               {
                   // Oh noes, there was a problem.
            	   game.print(GooglePayTag+"Problem setting up in-app billing: " + result);
               }
               // Hooray, IAB is fully set up!  
               else if(mHelper != null) 
               {
            	   game.print(GooglePayTag+"Setup successful. Querying inventory.");
            	   mHelper.queryInventoryAsync(mGotInventoryListener);
               }
			}
		});
	}
	
	//////////////Private Inner Class////////////////////////////
	////////////////////////////////////////////////////////////
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) 
		{
			game.print(GooglePayTag+"Query From Google inventory finished.");
			
			if (mHelper == null) 
			{
				return;
			}
	
			// Is it a failure?
	        if (result.isFailure()) 
	        {
	        	game.print(GooglePayTag+"Failed to query inventory: " + result);
	            return;
	        }
	        
        	game.print(GooglePayTag+"Query inventory was successful.");
	        
            List<Purchase> listPurchase = new ArrayList<Purchase>();
            
        	// getPurchase returns null for a SKU the user does not own, and that SKU is then
        	// skipped.
        	for(int i=0;i<mSkus.length;++i)
        	{
        		game.print(GooglePayTag+"Start to check user own item");
        		Purchase purchase = inventory.getPurchase(mSkus[i]);
        		
        		if(purchase!=null)
        		{
        			game.print(GooglePayTag+"Sku: "+mSkus[i]+" ItemToken: "+purchase.getToken());
        		}
        		
        		if(purchase!=null && verifyDeveloperPayload(purchase)) 
        		{
        			game.print(GooglePayTag+"We have Need Consume Goods. Sku: "+purchase.getSku());
        			
        			listPurchase.add(purchase);
        		}
        	}
        	
        	// All matches go out in a single consume call, and no call is made when nothing is
        	// owned.
        	if(listPurchase.size()>0)
        	{
        		mHelper.consumeAsync(listPurchase, mConsumeMultiFinishedListener);
        	}
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
	{
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) 
		{
			if(results == null || purchases==null)
			{
				game.print(GooglePayTag+"results is null Or purchases is null");
				return;
			}
			
			// Results are paired with purchases by index, so when the sizes differ no individual
			// outcome is logged.
			if(results.size()!=purchases.size())
			{
				game.print(GooglePayTag+"results.size()!=purchases.size()");
				return;
			}
			
			for(int i=0;i<results.size();++i)
			{
				IabResult iabResult = results.get(i);
				
				if(iabResult!=null)
				{
					if(iabResult.isFailure())
					{
						game.print(GooglePayTag+"Consume Goods Failure, Response: "+iabResult.getResponse()+" Message: "+iabResult.getMessage());
					}
					else
					{
						Purchase curPurchase=purchases.get(i);
						
						if(curPurchase!=null)
						{
							game.print(GooglePayTag+"Consume Goods Success, GoodToken: "+curPurchase.getToken()+" Sku: "+curPurchase.getSku());
						}
					}
				}
			}
		}
	};
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
    	@Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	game.print(GooglePayTag+"Receive Callback From Google Pay Service...");
        	
        	if (mHelper == null)
        	{
        		game.print(GooglePayTag+"Exit Pay Callback Func,Because 'mHelper is null...'");
                return;
        	}

            game.print(GooglePayTag+"Pay Callback Info-->Response: "+result.getMessage()+" Msg: "+result.getMessage()+" IsSussess: "+result.isSuccess());
            
        	// The checks run in order: billing result, then payload, then order match. The first
        	// one that fails returns without calling Lua or consuming the item.
        	if(result.isFailure()) 
        	{
        		game.print(GooglePayTag+"Pay Callback --> result is Failure   Response: "+result.getMessage()+"  Msg: "+result.getMessage()+" Is Success: "+result.isSuccess());
                return;
            }
        	else if(!verifyDeveloperPayload(purchase)) 
            {
        		game.print(GooglePayTag+"verifyDeveloperPayload Return false");
                return;
            }
        	else if(!matchesCurrentOrder(purchase))
        	{
        		game.print(GooglePayTag+"Purchase payload does not match order: "+mOrderCode);
        		return;
        	}
            else
            {
            	game.print(GooglePayTag+"Pay Callback Result Check Ok");
            	
            	// Map sent to the Lua callback. The price is the string given to pay, and the
            	// receipt JSON and signature come unchanged from the purchase.
            	HashMap<String, Object> args = new HashMap<String, Object>();

				args.put("valueType", "paysucceed");
				args.put("orderid", mOrderCode);
				args.put("json", purchase.getOriginalJson());
				args.put("signature", purchase.getSignature());
				args.put("price", mPrice);
				PaymentManager.getManager().lua_call(mLua_call, args);
				
				// Double.valueOf throws if the price string is not numeric, for example "abc", and
				// that would stop the consume below. A value such as "0.99" parses to 0.99.
				DCVirtualCurrency.paymentSuccess(mOrderCode, mOrderCode, Double.valueOf(mPrice), "$", "谷歌支付");
				
				Map<String, Object> newEventValue = new HashMap<String, Object>();
				newEventValue.put("af_revenue", mPrice);
				newEventValue.put("af_content_type", "谷歌支付");
				newEventValue.put("af_content_id", mOrderCode);
				AppsFlyerLib.getInstance().trackEvent(Cocos2dxActivity.getContext().getApplicationContext(), "af_purchase", newEventValue);
				
				game.print(GooglePayTag+"Callback Lua Func");
				game.print(GooglePayTag+"Pay Success  valueType: pay succeed  orderid: "+mOrderCode+" json: "+purchase.getOriginalJson()+" signature: "+purchase.getSignature()+" price: "+mPrice);
				DCVirtualCurrency.paymentSuccess(mOrderCode, mOrderCode, Double.valueOf(mPrice), "$", "Google Pay");
				
				// The item is consumed only when the SKU matches the one requested in pay.
				// Otherwise it stays owned until a later inventory check consumes it, and only if
				// it is listed in mSkus.
				if(purchase.getSku().equals(mCurSku))
		    	{
					game.print(GooglePayTag+"Consume Goods. Sku: "+purchase.getSku());
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		    	}
            }
        }
    };
    
    /**
     * Consume outcomes are only logged; a failure is not retried or reported to Lua.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
        	if(result.isSuccess())
        	{
        		game.print(GooglePayTag+"Consume Goods Success Sku:"+purchase.getSku());
        	}
        	else
        	{
        		game.print(GooglePayTag+"ConsumeFinishedListener Return Failure Response: "+result.getMessage()+" Msg: "+result.getMessage()+" Is Success: "+result.isSuccess());
        	}
        }
    };
    
	/** Verifies the developer payload of a purchase; every payload is accepted. */
    private boolean verifyDeveloperPayload(Purchase p) 
    {
        String payload = p.getDeveloperPayload();
        
        return true;
    }

    /**
     * Compares the payload with the stored order code. With order "A1", payload "A1" passes and
     * "A2" fails. With no stored order, only a null or empty payload passes.
     */
    private boolean matchesCurrentOrder(Purchase p)
    {
        String payload = p.getDeveloperPayload();
        if (mOrderCode == null)
        {
            return payload == null || payload.length() == 0;
        }
        return mOrderCode.equals(payload);
    }
    
    /**
     * Saves the order details before launching, because the asynchronous callback reads them from
     * the fields and not from its arguments.
     */
    public void pay(Activity mAct,String SKU,String orderCode,String price,int lua_call)
    {
    	mCurSku = SKU;
    	mOrderCode = orderCode;
    	mPrice = price;
    	mLua_call = lua_call;
    	
    	// Any exception from the launch, including one thrown when initGooglePay has not run and
    	// mHelper is null, is logged and shown to the user in a dialog.
    	try
        {
    		game.print(GooglePayTag+"Submit Msg To Google Pay Service,Sku: "+SKU+" orderCode: "+orderCode);
    		mHelper.launchPurchaseFlow(mAct, mCurSku, mRcRequest,mPurchaseFinishedListener, mOrderCode);
        }
    	catch(Exception e)
        {
        	game.print(GooglePayTag+"Pay Exception. Msg: "+e.getMessage());
        	
        	AlertDialog.Builder builder;
    		AlertDialog alertDialog;

    		builder = new AlertDialog.Builder(mAct);
    		builder.setTitle("Purchase Error");
    		builder.setMessage(e.getMessage());
    		builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				
    			}
    		});
   			 
    		alertDialog = builder.create();
    		alertDialog.show();
        }
    }
    
    /**
     * Releases the billing connection; the null assignment makes the pending listeners return
     * early.
     */
    public void onDestroy()
    {
    	if (mHelper != null)
    	{
    		mHelper.dispose();
    	}
    	
    	mHelper = null;
    }
    
    /**
     * Passes the result to the helper first, and forwards it to the game activity only when the
     * helper does not handle it.
     */
    protected void onActivityResult(Activity mAct,int requestCode, int resultCode, Intent data) 
    {
		// Pass on the activity result to the helper for handling
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			
			((game)mAct).onActivityResult(requestCode, resultCode, data);
		}
    }
}
