/*
 * Runs an account login flow against a server that speaks JSON over HTTP, and keeps the accounts
 * that logged in on this device. Every request goes through PostTask, which hands the reply, on
 * the UI thread, to a method chosen by name through reflection; deliver first waits for
 * ZensatorActivity to attach. The reply methods update the public state that the activity reads
 * and switch its page. A successful login stores the account in SharedPreferences, tells the
 * game's listener and shows a floating button that reopens the profile. The activity finds this
 * instance through a static field that is set before each launch.
 */
package com.zensator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account SDK's core. The game creates it with its activity, product id, server URL and a
 * listener, and calls login(). It talks to the account server, stores the accounts that logged in
 * on this device and drives ZensatorActivity's pages.
 */
public class Zensator {
    /**
     * Gets the status, message and user id whenever onReturnToDev runs; after a successful login
     * these are STATUS_SUCCESS, the server's message and the new id.
     */
    public interface OnReturnListener {
        void onReturn(int status, String message, String userId);
    }

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_LOGIN_REFUSED = 6;
    public static final int STATUS_REGISTER_REFUSED = 8;
    private static final String PREFS = "zensator";
    private static final String FACEBOOK_ENTRY = "Facebook_Enabled";

    /**
     * When this is false, dp writes debug logs; the flag is static, so it covers every instance.
     */
    public static boolean mbProduction = false;

    public ZensatorActivity mZensatorActivity = null;
    /**
     * Set only by a successful login that is not a bind, and cleared by doLogout; it gates
     * initAssistive and decides whether a bind request really binds.
     */
    public boolean mbLoggedIn = false;
    public boolean mbProfileShown = false;
    public boolean scoreAfterLogin = false;
    public boolean loginFromScore = false;
    /**
     * -1 means no outcome yet; login and doLogout reset it, a refusal sets 6 or 8, and a
     * successful login sets 0.
     */
    public int mnReturnStatus = -1;
    /**
     * 1 while the login flow is open; 2 once the floating button has opened the profile.
     */
    public int nTag = 0;
    public int show_score = 0;
    /**
     * The server's message from the last login, register or Facebook reply, which is passed to the
     * listener.
     */
    public String msReturnMessage = null;
    public String msUserId = null;
    public String notifMessage = null;
    public String msScoreValue = null;
    /**
     * The string "false" stands for no Facebook id, both at start and after doLogout or a reply
     * that has no fb_id.
     */
    public String fb_id = "false";
    public String msRedeemSwitch = "0";
    public String msFbFansPage = "";
    public String msProductId;
    public String msSupportURL;
    /**
     * The stored account names for the login page, or null when none are stored.
     */
    public String[] mLoginPageParams = null;

    private final Activity mActivity;
    private final String msServerUrl;
    private final OnReturnListener mListener;
    /**
     * Bound to the main looper so that deliver's retries run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The url, body and reply method of the last request that finished, which retryPost sends
     * again.
     */
    private String[] mLastPost = null;
    /**
     * The account that the request in flight will store if it succeeds: its name, its secret in
     * stored form, and whether it is a bind.
     */
    private String msPendingName, msPendingSecret;
    private boolean mbPendingBind;
    View mAssistiveButton = null;

    public Zensator(Activity activity, String productId, String serverUrl, OnReturnListener listener) {
        mActivity = activity;
        msProductId = productId;
        // One trailing slash is cut so that paths join with a single slash: "base/" and "base"
        // both give "base/init" for "/init".
        msServerUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        msSupportURL = msServerUrl + "/support";
        mListener = listener;
    }

    private void dp(String sstr) {
        if (!mbProduction)
            Log.d("JimBas", "Zensator: " + sstr);
    }

    /** Opens the login flow: the loading page, the product settings, then the login page. */
    public void login() {
        // Status and message are cleared before the page opens so that no earlier outcome lingers;
        // the /init reply then waits in deliver until the activity attaches.
        nTag = 1;
        mnReturnStatus = -1;
        msReturnMessage = null;
        startActivity(true);
        post("/init", "onReturnInit");
    }

    private void startActivity(boolean blogin) {
        // Set before launching, because the system creates the activity and it can reach this
        // instance only through this static field.
        ZensatorActivity.mZensator = this;
        Intent intent = new Intent(mActivity, ZensatorActivity.class);
        intent.putExtra("blogin", blogin);
        mActivity.startActivity(intent);
    }

    public void doLogin(String email, String secret, boolean bind) {
        setPending(email, secret, bind);
        // The secret is posted, and later stored, as given; nothing here hashes it.
        post("/login", "onReturnLogin", "email", email, "password", secret);
    }

    /** Registers with the password as typed; the server gets it hashed as login sends it. */
    public void doRegister(String email, String password, String phone, boolean bind) {
        setPending(email, getEncryptedPassword(password), bind);
        // Before any login msUserId is null, and JSONObject.put drops a key whose value is null,
        // so user_id is left out of the request.
        post("/register", "onReturnRegister", "email", email, "password", msPendingSecret,
                "phone", phone, "bind", bind, "user_id", msUserId);
    }

    /** Logs in with the Facebook /me object as JSON; in bind mode binds it to this user. */
    public void doFbLogin(String meJson, boolean bind) {
        try {
            // The /me JSON itself becomes the stored secret under the fixed name FACEBOOK_ENTRY,
            // so only one Facebook account is kept; getFacebookName reads its name back.
            setPending(FACEBOOK_ENTRY, meJson, bind);
            post("/fblogin", "onReturnLogin", "fb", new JSONObject(meJson), "bind", bind, "user_id", msUserId);
        } catch (JSONException e) {
            dp("fb login: " + e);
        }
    }

    /** The account that the request now sent stores when it succeeds. */
    private void setPending(String name, String secret, boolean bind) {
        msPendingName = name;
        msPendingSecret = secret;
        mbPendingBind = bind;
    }

    /** Forgets the user on this device and, when bShowLogin, shows the login page again. */
    public void doLogout(boolean bShowLogin) {
        // Only the active index is reset to -1; the stored names, secrets and ids stay, so the
        // login page can still list them.
        msUserId = null;
        fb_id = "false";
        mbLoggedIn = false;
        nTag = 1;
        mnReturnStatus = -1;
        getPrefs().edit().putString("active", "-1").apply();
        mLoginPageParams = storedNames();
        if (bShowLogin && mZensatorActivity != null)
            mZensatorActivity.changePage(mZensatorActivity.PAGE_LOGIN);
    }

    public void getTopScore() {
        post("/topscore", "onReturnTopScore", "user_id", msUserId);
    }

    /** Sends the last request again. */
    public void retryPost() {
        // Does nothing before the first request finishes; a request that is still in flight is not
        // the one repeated.
        if (mLastPost != null)
            new PostTask().execute(mLastPost);
    }

    /** Posts the product id and the given keys and values to the server's path. */
    private void post(String path, String method, Object... keyValues) {
        try {
            JSONObject json = new JSONObject().put("product_id", msProductId);
            // keyValues alternate a String key and its value; an odd count throws
            // ArrayIndexOutOfBoundsException on the missing value, and a key that is not a String
            // throws ClassCastException.
            for (int i = 0; i < keyValues.length; i += 2)
                json.put((String) keyValues[i], keyValues[i + 1]);
            // The three parameters go in the order that PostTask reads them: url, body, then the
            // name of the reply method.
            new PostTask().execute(msServerUrl + path, json.toString(), method);
        } catch (JSONException e) {
            dp("post " + path + ": " + e);
        }
    }

    public void onReturnInit(String reply) throws JSONException {
        JSONObject jobj = new JSONObject(reply);
        // Missing fields fall back to their defaults: redeem "0", show_score 0 and an empty fans
        // page.
        msRedeemSwitch = jobj.optString("redeem_switch", "0");
        show_score = jobj.optInt("show_score", 0);
        msFbFansPage = jobj.optString("fb_fans_page", "");
        // Reloads the names so that the login page lists every account stored so far.
        mLoginPageParams = storedNames();
        showPage(PAGE.LOGIN);
    }

    public void onReturnLogin(String reply) throws JSONException {
        onReturnAccount(reply, STATUS_LOGIN_REFUSED, PAGE.LOGIN);
    }

    public void onReturnRegister(String reply) throws JSONException {
        onReturnAccount(reply, STATUS_REGISTER_REFUSED, PAGE.REGISTER);
    }

    /** A login, register or Facebook reply: a refusal shows the page with its banner. */
    private void onReturnAccount(String reply, int nRefused, PAGE refusedPage) throws JSONException {
        JSONObject jobj = new JSONObject(reply);
        msReturnMessage = jobj.optString("message", "");
        // A reply with no status counts as refused, because the default is nRefused; for example,
        // {"message":"x"} to a register sets status 8 and shows the register page with "x".
        if (jobj.optInt("status", nRefused) != STATUS_SUCCESS) {
            mnReturnStatus = nRefused;
            notifMessage = msReturnMessage;
            showPage(refusedPage);
            return;
        }
        // It binds only when a bind was asked for and a user is already logged in; a bind request
        // made before login is handled as a normal login.
        boolean bBind = mbPendingBind && mbLoggedIn;
        // getString throws when user_id is missing; deliver catches that and shows the read-error
        // message, leaving the login state and the stored accounts unchanged.
        msUserId = jobj.getString("user_id");
        fb_id = jobj.optString("fb_id", "false");
        // A bind keeps the current login: nothing is stored and the listener is not called; only
        // the ids change and the profile page comes back.
        if (bBind) {
            // the bind is done: the next login from the activity is a normal one
            if (mZensatorActivity != null)
                mZensatorActivity.mbBindMode = false;
            showPage(PAGE.PROFILE);
            return;
        }
        // Stores the name and secret that were set when the request was sent, so the reply is
        // paired with the last request started.
        storeAccount(msPendingName, msPendingSecret, msUserId);
        mbLoggedIn = true;
        mnReturnStatus = STATUS_SUCCESS;
        // The listener hears status 0 before the activity closes.
        onReturnToDev(null);
        if (mZensatorActivity != null)
            mZensatorActivity.finish();
        // Runs after mbLoggedIn is set, because initAssistive does nothing while that flag is
        // false.
        initAssistive();
    }

    public void onReturnTopScore(String reply) {
        // The raw reply is kept as it is; the activity's showScore reads it.
        msScoreValue = reply;
        if (mZensatorActivity != null)
            mZensatorActivity.showScore();
    }

    public void onReturnSupportSubmit(String reply) throws JSONException {
        JSONObject jobj = new JSONObject(reply);
        // Without an activity the reply is dropped, since the toast needs a context and there is
        // no page to switch.
        if (mZensatorActivity == null)
            return;
        Toast.makeText(mZensatorActivity, jobj.optString("message"), Toast.LENGTH_LONG).show();
        showPage(jobj.optInt("status", -1) == STATUS_SUCCESS ? PAGE.PROFILE : PAGE.SUPPORT);
    }

    /** Reports the current status, message and user id to the game's listener. */
    public void onReturnToDev(String unused) {
        // The unused String parameter gives this method the signature that the reflective calls
        // look up, so RunOnUiModeTask can invoke it by name.
        dp("return to dev: " + mnReturnStatus + " " + msReturnMessage);
        if (mListener != null)
            mListener.onReturn(mnReturnStatus, msReturnMessage, msUserId);
    }

    private enum PAGE { LOGIN, REGISTER, PROFILE, SUPPORT }

    private void showPage(PAGE page) {
        ZensatorActivity za = mZensatorActivity;
        if (za == null)
            return;
        // Indexed by ordinal, so this array must list the pages in the enum's order; for example,
        // PROFILE has ordinal 2 and maps to PAGE_PROFILE.
        int[] ids = {za.PAGE_LOGIN, za.PAGE_REGISTER, za.PAGE_PROFILE, za.PAGE_SUPPORT};
        za.changePage(ids[page.ordinal()]);
    }

    /** Shows the assistive button over the game, which opens the profile page. */
    public void initAssistive() {
        // No button is shown before a login.
        if (!mbLoggedIn)
            return;
        // The button is made and added only once; later calls just make it visible again after a
        // click has hidden it.
        if (mAssistiveButton == null) {
            ImageButton btn = new ImageButton(mActivity);
            btn.setImageBitmap(getBitmapFromAsset("asstvlogo.png"));
            // A transparent background, so only the logo shows.
            btn.setBackgroundColor(0);
            btn.setContentDescription("Zensator");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the profile as opened from the button, hides the button and starts the
                    // activity without the login flow.
                    nTag = 2;
                    mbProfileShown = true;
                    view.setVisibility(View.GONE);
                    startActivity(false);
                }
            });
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            // Placed in the top-start corner of the activity's content frame, sized to the logo.
            content.addView(btn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
            mAssistiveButton = btn;
        }
        mAssistiveButton.setVisibility(View.VISIBLE);
    }

    public Bitmap getBitmapFromAsset(String name) {
        try (InputStream is = mActivity.getAssets().open(name)) {
            // Returns null on any failure, which leaves the button without an image rather than
            // failing.
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            dp("asset " + name + ": " + e);
            return null;
        }
    }

    private SharedPreferences getPrefs() {
        // A private-mode preferences file named "zensator", so every instance in the app shares
        // the stored accounts.
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored accounts: [0] names, [1] encoded secrets, [2] encoded ZensaTor ids, each a JSON
     * array, parallel; [3] the index of the active account.
     */
    public String[] loadLoginPref() {
        SharedPreferences prefs = getPrefs();
        // The defaults mean no accounts and no active one.
        return new String[]{prefs.getString("names", "[]"), prefs.getString("secrets", "[]"),
                prefs.getString("ids", "[]"), prefs.getString("active", "-1")};
    }

    private String[] storedNames() {
        try {
            JSONArray names = new JSONArray(loadLoginPref()[0]);
            // An empty list and an unreadable list both give null.
            if (names.length() == 0)
                return null;
            String[] result = new String[names.length()];
            for (int i = 0; i < result.length; i++)
                result[i] = names.getString(i);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores or updates the account under its name and makes it the active one. */
    private void storeAccount(String name, String secret, String userId) throws JSONException {
        String[] spref = loadLoginPref();
        JSONArray names = new JSONArray(spref[0]);
        JSONArray secrets = new JSONArray(spref[1]);
        JSONArray ids = new JSONArray(spref[2]);
        // An existing name reuses its slot, otherwise the account is appended: with names
        // ["a","b"], "b" gives index 1 and overwrites it, while "c" gives index 2.
        int idx = Integer.parseInt(getIndexInJsonArray(spref[0], name));
        if (idx < 0)
            idx = names.length();
        names.put(idx, name);
        // The secret and the id are stored as Base64 text, which decodeEncryptedPassword reverses.
        secrets.put(idx, encode(secret));
        ids.put(idx, encode(userId));
        // One apply writes all four keys together, so the three arrays stay parallel with the
        // active index.
        getPrefs().edit().putString("names", names.toString()).putString("secrets", secrets.toString())
                .putString("ids", ids.toString()).putString("active", String.valueOf(idx)).apply();
    }

    /** The index of value in the JSON array, as a string; "-1" when it is not there. */
    public String getIndexInJsonArray(String array, String value) {
        try {
            JSONArray jarr = new JSONArray(array);
            for (int i = 0; i < jarr.length(); i++)
                if (jarr.getString(i).equals(value))
                    return String.valueOf(i);
        } catch (JSONException e) {
            dp("index: " + e);
        }
        // Also returned when the array cannot be parsed.
        return "-1";
    }

    /** The string at the index (given as a string) of the JSON array; null when there is none. */
    public String getStringFromJsonArray(String array, String index) {
        try {
            // An index that is not a number, or is out of range, gives null.
            return new JSONArray(array).getString(Integer.parseInt(index));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    /** The one-way hash of a password, which the server stores and compares. */
    public String getEncryptedPassword(String plain) {
        try {
            StringBuilder sb = new StringBuilder();
            // SHA-256 yields 32 bytes, so the result is always 64 lowercase hex characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(plain.getBytes("UTF-8")))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // A failure to hash is rethrown unchecked, so callers need no handling for it.
            throw new IllegalStateException(e);
        }
    }

    private String encode(String value) {
        // NO_WRAP keeps each encoded value on one line inside the JSON array.
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }

    /** Undoes the encoding of a stored value; null stays null. */
    public String decodeEncryptedPassword(String stored) {
        return stored == null ? null : new String(Base64.decode(stored, Base64.NO_WRAP));
    }

    /** The Facebook name of the stored Facebook account at index i. */
    public String getFacebookName(int i) {
        String secret = getStringFromJsonArray(loadLoginPref()[1], String.valueOf(i));
        try {
            // A Facebook account's secret is the /me JSON; for an email account parsing fails or
            // there is no "name", so "" comes back.
            return new JSONObject(decodeEncryptedPassword(secret)).optString("name");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hands the reply to the named method on the UI thread, once the activity can show it: a reply
     * that comes before the activity has resumed waits for it, up to 30 s.
     */
    private void deliver(final String method, final String reply, final int tries) {
        // Retries every 50 ms for up to 600 tries, about 30 s, until an activity attaches; after
        // that the reply is handled anyway, and each handler checks for a missing activity.
        if (mZensatorActivity == null && tries < 600) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliver(method, reply, tries + 1);
                }
            }, 50);
            return;
        }
        // null is PostTask's sign that the request failed.
        if (reply == null) {
            if (mZensatorActivity != null)
                mZensatorActivity.showMessages("Cannot reach the server. Please check your connection and retry.");
            return;
        }
        try {
            // The name must be a public method of this class that takes one String, since
            // getMethod finds only public methods.
            getClass().getMethod(method, String.class).invoke(this, reply);
        } catch (Exception e) {
            // Exceptions thrown inside the handler, such as a JSONException from a bad reply,
            // arrive here wrapped and lead to the read-error message.
            dp(method + " failed: " + e);
            if (mZensatorActivity != null)
                mZensatorActivity.showMessages("The server's answer could not be read.");
        }
    }

    /** Posts JSON (params: url, json, reply method) and hands the reply to that method. */
    public class PostTask extends AsyncTask<String, Void, String> {
        private String[] mParams;

        @Override
        protected String doInBackground(String... params) {
            // Kept because onPostExecute receives only the result, not the params it needs.
            mParams = params;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // Allows up to 10 s to connect and 15 s for each read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(params[1].getBytes("UTF-8"));
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // A status other than 2xx makes getInputStream throw, so such replies also turn
                // into null.
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = is.read(buf)) > 0; )
                        bos.write(buf, 0, n);
                }
                return bos.toString("UTF-8");
            } catch (Exception e) {
                dp("post " + params[0] + " failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // Set only when a request finishes, and on the UI thread.
            mLastPost = mParams;
            deliver(mParams[2], reply, 0);
        }
    }

    /** Calls the named method (params: method name) on the UI thread. */
    public class RunOnUiModeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Passes the name through unchanged so that the method is called from onPostExecute on
            // the UI thread.
            return params[0];
        }

        @Override
        protected void onPostExecute(String method) {
            try {
                // The (Object) cast passes one null String argument; a bare null would be taken as
                // the whole varargs array.
                Zensator.this.getClass().getMethod(method, String.class).invoke(Zensator.this, (Object) null);
            } catch (Exception e) {
                dp(method + " failed: " + e);
            }
        }
    }
}
