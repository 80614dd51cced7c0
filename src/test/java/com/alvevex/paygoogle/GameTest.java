/*
 * Robolectric tests that launch game and check, through the log lines written by the SDK classes,
 * what reaches billing, analytics, Facebook and the Lua bridge. launch gives the package a
 * signature and idles the main looper so that start-up work finishes before any assertion. logged
 * and luaCalls read ShadowLog. IabHelper's static paid flag decides whether the store answers with
 * a paid purchase, and unpaid resets it after every test. buy drives one purchase through to the
 * result that game receives.
 */
package com.alvevex.paygoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.framework.payment.PaymentManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Signature bytes for the test package; the first test expects game to log the SHA digest of
     * these bytes, Base64-encoded.
     */
    static final byte[] CERT = {0x30, 0x01, 0x02, 0x03};

    /** Launches game as the launcher does, on a package signed as a device would have it. */
    static ActivityController<game> launch() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.alvevex.paygoogle");
        // game's key-hash log line is computed from this signature, as the start-up test checks.
        info.signatures = new Signature[]{new Signature(CERT)};
        // setup runs the activity through create, start and resume.
        ActivityController<game> controller = Robolectric.buildActivity(game.class).setup();
        // Runs the work that start-up posted to the main looper, such as billing setup and the
        // inventory query, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static boolean logged(String tag, String text) {
        // Matches by substring, so text may be any part of a message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The JSON objects that the Lua function got through the engine's bridge. */
    static List<JSONObject> luaCalls(int luaFunc) throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        // Bridge calls appear in the log as this prefix followed by the JSON; the number is part
        // of the prefix, so calls to other functions are skipped.
        String prefix = "lua function " + luaFunc + " <- ";
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge"))
            if (l.msg.startsWith(prefix)) calls.add(new JSONObject(l.msg.substring(prefix.length())));
        return calls;
    }

    @After
    public void unpaid() {
        // The flag is static, so a test that left it true would make the next test's purchases
        // paid.
        IabHelper.setPaid(false);
    }

    @Test
    public void startOpensFullScreenAndSetsUpAccountsAndBilling() throws Exception {
        game g = launch().get();

        int flags = g.getWindow().getAttributes().flags;
        // Masking each flag checks that it is set whatever other window flags are present.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(g.mCallbackManager != null);
        assertTrue(logged("TalkingData", "type ANONYMOUS"));
        assertTrue(logged(game.TAG1, "Setup successful. Querying inventory."));
        assertTrue(logged(game.TAG1, "Query inventory was successful."));
        // Base64.DEFAULT ends with a newline; the substring match in logged still finds it.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(CERT), Base64.DEFAULT);
        assertTrue(logged("KeyHash:", hash));
    }

    @Test
    public void pauseResumeAndDestroyReachAnalyticsAndBilling() {
        ActivityController<game> controller = launch();
        controller.pause();
        assertTrue(logged("DataEye", "session pause"));
        assertTrue(logged("TalkingData", "session pause"));
        assertTrue(logged("AppEventsLogger", "deactivateApp game"));
        controller.resume();
        // Two activations in total: one from the launch's resume and one from this resume.
        assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").stream().filter(l -> l.msg.equals("activateApp game")).count());
        controller.pause().stop().destroy();
        assertTrue(logged("DataEye", "session end"));
        assertTrue(logged("IabHelper", "Disposing."));
    }

    @Test
    public void ownedItemsAreConsumedTogetherAtSetup() {
        // A plain activity buys flb3 and flb5 through its own helper with paid on and never
        // consumes them, so both are owned when game starts.
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(store, "key");
        helper.startSetup(result -> { });
        IabHelper.setPaid(true);
        for (String sku : new String[]{"flb3", "flb5"}) {
            helper.launchPurchaseFlow(store, sku, 7, (result, purchase) -> { }, "old-order");
            // Answering with the same request code 7 completes each purchase without a real store.
            helper.handleActivityResult(7, Activity.RESULT_OK, IabHelper.storeAnswer());
        }
        IabHelper.setPaid(false);

        // At start game finds both owned items and consumes them in one pass.
        launch();
        assertTrue(logged(game.TAG1, "We have Need Consume Goods. Sku: flb3"));
        assertTrue(logged(game.TAG1, "We have Need Consume Goods. Sku: flb5"));
        assertTrue(logged(game.TAG1, "Consume Goods Success, GoodToken: "));
        assertTrue(logged("IabHelper", "Successfully consumed sku: flb5"));
    }

    /** Starts a purchase and answers it with the store's answer, changed by the test when given. */
    private static void buy(game g, String order, java.util.function.UnaryOperator<Intent> change) {
        // The order id goes in as the developer payload; the price "4.99" and Lua function 7 are
        // what the success call should echo.
        PMGooglePay.getInstance().pay(g, "flb2", order, "4.99", 7);
        ShadowActivity.IntentForResult request = shadowOf(g).getNextStartedActivityForResult();
        // 20001 is PaymentManager.GOOGLE_PAY_REQUEST, which game.onActivityResult routes to
        // billing.
        assertEquals(20001, request.requestCode);
        // change lets a test alter the store's answer before game receives it; a -> a passes it
        // unchanged.
        shadowOf(g).receiveResult(request.intent, Activity.RESULT_OK, change.apply(IabHelper.storeAnswer()));
        // Runs the consume and Lua callbacks posted to the main looper before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidPurchaseReachesLuaAnalyticsAndIsConsumed() throws Exception {
        game g = launch().get();
        IabHelper.setPaid(true);
        buy(g, "order-42", a -> a);

        // A successful purchase makes exactly one Lua call.
        List<JSONObject> calls = luaCalls(7);
        assertEquals(1, calls.size());
        JSONObject lua = calls.get(0);
        assertEquals("paysucceed", lua.getString("valueType"));
        assertEquals("order-42", lua.getString("orderid"));
        assertEquals("4.99", lua.getString("price"));
        // The purchase's developerPayload is the order id, which is how a purchase is matched to
        // its order.
        assertEquals("order-42", new JSONObject(lua.getString("json")).getString("developerPayload"));
        assertTrue(lua.has("signature"));
        assertTrue(logged("DataEye", "payment order-42"));
        assertTrue(logged("AppsFlyer", "af_purchase {af_content_id=order-42"));
        // The item is consumed, so flb2 can be bought again.
        assertTrue(logged("IabHelper", "Successfully consumed sku: flb2"));
    }

    @Test
    public void unpaidOtherOrderAndFailedPurchasesSendNothing() throws Exception {
        game g = launch().get();
        // The paid flag is still false, so the store answers with a failure.
        buy(g, "order-1", a -> a);
        assertTrue(logged(game.TAG1, "Pay Callback --> result is Failure"));

        IabHelper.setPaid(true);
        // Paid, but the answer's payload names order-1 while order-2 was asked for, so game
        // rejects the purchase.
        buy(g, "order-2", a -> {
            try {
                JSONObject data = new JSONObject(a.getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA));
                return a.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data.put("developerPayload", "order-1").toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(logged(game.TAG1, "Purchase payload does not match order: order-2"));
        assertTrue(luaCalls(7).isEmpty());

        // order-3 gets no answer, so its flow is still open when order-4 starts, and the helper
        // refuses the second one with an error dialog.
        PMGooglePay.getInstance().pay(g, "flb2", "order-3", "4.99", 7);
        PMGooglePay.getInstance().pay(g, "flb2", "order-4", "4.99", 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("another async operation"));
        // None of the three failures reaches Lua.
        assertTrue(luaCalls(7).isEmpty());
    }

    @Test
    public void mimopayShowsTheGatewayAndLogsOut() throws Exception {
        game g = launch().get();
        // Lua function 9 receives this channel's callbacks.
        PMMimopay.getInstance().login(g, 9, PaymentManager.getManager(), "channel-1");
        PMMimopay.getInstance().showGoodList(g, "order-7");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.webview);
        // The gateway URL is built from the order id, the merchant code and fields that were never
        // set, which appear as "null"; it ends with a 32-digit hex value.
        assertEquals("https://gateway.mimopay.com/null/load/null/null+gold/YOUR_MERCHANT_CODE/order-7/IDR/0/"
                + "7d84bebe3d8ca2bc243ac3d8140288ef", shadowOf(web).getLastLoadedUrl());
        // The WebView spans the width of the display.
        assertEquals(g.getWindowManager().getDefaultDisplay().getWidth(), web.getLayoutParams().width);

        PMMimopay.getInstance().logout();
        assertEquals("loginout", luaCalls(9).get(0).getString("valueType"));
        assertTrue(logged("DataEye", "account logout"));
    }

    @Test
    public void otherActivityResultsReachFacebook() {
        game g = launch().get();
        final List<String> got = new ArrayList<>();
        LoginManager.getInstance().registerCallback(g.mCallbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) { got.add("success"); }
            public void onCancel() { got.add("cancel"); }
            public void onError(FacebookException error) { got.add("error"); }
        });
        // LoginManager.REQUEST_CODE is not 20001, so game passes the result to Facebook's callback
        // manager, and the registered callback reports a cancel for RESULT_CANCELED with no data.
        g.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("cancel"), got);
        assertFalse(logged(game.TAG1, "Receive Callback From Google Pay Service"));
    }
}
