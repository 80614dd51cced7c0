/*
 * Runs a dialog-styled sign-in and account screen whose pages are all built in code inside one
 * rounded RelativeLayout panel, mMainLayout. Most show methods clear that panel, add a fresh view
 * tree, and record the page they replace in mLastPageId and their own id in mPageId. changePage
 * fades between pages, and returnPage and onKeyUp use the two ids as a one-step back history.
 * Account work goes to the static mZensator, which onResume hands a reference to this activity and
 * onDestroy clears. Facebook login results come through onActivityResult into the CallbackManager,
 * then a Graph "me" request whose JSON goes to mZensator.doFbLogin.
 */
package com.zensator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages reuse small view ids such as 1 to 9. They do not meet because each page builder calls
 * mMainLayout.removeAllViews before adding its own tree, so only one page's ids are in the panel
 * at a time. RelativeLayout rules inside a page depend on those ids being unique within that page.
 */
public class ZensatorActivity extends Activity {
    /**
     * mZensator is static and shared with Zensator. mPageId is the page on screen and
     * mLastPageId the page to go back to, where 0 means none.
     */
    public LinearLayout linearLayout;
    /**
     * Static, so it outlives any one activity instance. isZensatorNull guards most handler bodies,
     * but builders such as showRegisterPage, showLoginPage, showScore and showProfilePage read its
     * fields directly, so it has to be set before those pages are built.
     */
    public static Zensator mZensator = null;
    /**
     * Created in onCreate right after the SDK is initialised and registered with LoginManager
     * there. onActivityResult forwards every result to it, and that is how the Facebook callback
     * gets the login outcome.
     */
    private CallbackManager mCallbackManager = null;

    private RelativeLayout mMainLayout = null;
    /**
     * Holds the label last chosen in whichever spinner fired most recently: the saved-account
     * spinner of the login page or the category spinner of the support page. The login button and
     * the support submit button both read it, so each relies on its own spinner having set it
     * after the page was shown.
     */
    private String msSpinnerSelected = null;

    private int mPageId = 0;
    private int mLastPageId = 0;
    /**
     * Becomes true when the profile page's Bind Facebook button is pressed. It switches button
     * labels to Bind and Bind New and is passed to doLogin, doRegister and doFbLogin. The login
     * button resets it to false once a login has been sent. The Graph callback reads it when the
     * response arrives, not when login starts.
     */
    public boolean mbBindMode = false;

    /**
     * Page ids used by mPageId, mLastPageId, showPage and returnPage, with 0 kept for no page.
     * PAGE_SCORE has no case in showPage, so passing it there does nothing; only the profile
     * page's score button stores it, as the previous page.
     */
    public final int PAGE_LOADING       = 1;
    public final int PAGE_LOGIN         = 2;
    public final int PAGE_REGISTER      = 3;
    public final int PAGE_OTHERACC      = 4;
    public final int PAGE_FACEBOOK      = 5;
    public final int PAGE_PROFILE       = 6;
    public final int PAGE_SUPPORT       = 7;
    public final int PAGE_SCORE         = 8;

    /**
     * Support form text kept across rebuilds. The submit handler stores both fields here before
     * posting, and showSupportPage writes them back into its edit texts whenever the page is built
     * again.
     */
    String msSupportUserEmail = null;
    String msSupportUserMessage = null;

    /**
     * Debug log, written only when Zensator is not in production mode.
     */
    private static void dp(String sstr)
    {
        // Zensator.mbProduction is read on every call, so changing it takes effect at once for
        // this class's logging and for the crash handler's frame dump.
        if(!Zensator.mbProduction)
            Log.d("JimBas", "ZensatorActivity: "+sstr);
    }

    /**
     * The order follows Android's rules. The Facebook SDK is initialised before its
     * CallbackManager and LoginManager are touched. The theme, requestWindowFeature and window
     * background are set before setContentView, because requesting a window feature after content
     * is added throws. The extras only choose the starting ids; onResume builds the first page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dp("onCreate");

        // The handler is created before it is installed, so its constructor captures the default
        // handler that was in place before this one. It then handles uncaught exceptions on every
        // thread of the process, not only this activity's. It is installed once per process, so
        // later activities do not chain a handler onto it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

        final boolean blogin = getIntent().getExtras().getBoolean("blogin");

        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        // The callback runs only when mCallbackManager receives the login activity result in
        // onActivityResult. On success it issues an asynchronous Graph request for the user; on
        // cancel or error it only logs and changes no page.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResults) {
                        dp("onSuccess");

                        // The "me" request uses the access token from this login. Its completion
                        // handler turns the returned JSON object into a string and gives it to
                        // doFbLogin, together with mbBindMode as it stands at that moment.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResults.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        dp("fb response: "+response.toString()+" | "+object.toString());
                                        if(!isZensatorNull())
                                            mZensator.doFbLogin(object.toString(), mbBindMode);
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Comma-separated user fields asked of the "me" request; the JSON handed
                        // to doFbLogin carries whichever of them the response returns.
                        parameters.putString("fields", "id, name, email, gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        dp("facebook login canceled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        dp("facebook login failed error");
                    }
                });

        // The Holo light dialog theme exists from API 11, so older devices keep the activity's own
        // theme. With it, the activity floats as a dialog window whose width follows the MinWidth
        // variant.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            setTheme(android.R.style.Theme_Holo_Light_Dialog_MinWidth);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the rounded white panel drawn by rlshape
        // visible, instead of a rectangular dialog frame behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Touches outside the floating window do not close it, so a user leaving by the back key
        // goes through onKeyUp, which reports a cancel to Zensator where needed.
        setFinishOnTouchOutside(false);

        mMainLayout = new RelativeLayout(this);
        mMainLayout.setPadding(30, 20, 30, 20);

        // Panel background for every page: white fill, 8 px corner radius and a 3 px dark gray
        // border. mMainLayout's 30 and 20 px padding keeps page content off that border.
        GradientDrawable rlshape = new GradientDrawable();
        rlshape.setCornerRadius(8);
        rlshape.setColor(Color.WHITE);
        rlshape.setStroke(3, Color.DKGRAY);
        setBkgndCompat(mMainLayout, rlshape);

        // The "blogin" extra chooses the start state. True leaves both ids at 0, so onResume shows
        // the loading page. False sets both to PAGE_PROFILE, so onResume builds the profile page
        // directly. getExtras() must not be null here, so callers always have to
        // attach extras; a missing key reads as false.
        mLastPageId = blogin ? 0 : PAGE_PROFILE;
        mPageId = blogin ? 0 : PAGE_PROFILE;
        // MATCH_PARENT fills the dialog window, whose size comes from the theme; the window itself
        // is centred by the gravity set next.
        setContentView(mMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setGravity(Gravity.CENTER);
        // Called only for its side effect of filling the public linearLayout field; the returned
        // view is dropped and not attached to the window here.
        getViewList(this);
    }

    /**
     * Forwards every activity result to mCallbackManager after the superclass call. The Facebook
     * login screen started by showFacebookPage reports back this way, and without the forward the
     * registered FacebookCallback would never run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        dp("onActivityResult: "+Integer.toString(requestCode)+" | "+Integer.toString(resultCode));
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dp("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        dp("onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        dp("onResume");

        // The order of these checks matters. A fresh login (both ids 0) shows loading. A pending
        // score request shows the score page. A profile start is rebuilt without the fade.
        // Anything else fades back to the last page. Every branch after the first reads mZensator
        // without a null check.
        if (mPageId == 0 && mLastPageId == 0)
            showLoading();
        else if(mZensator.scoreAfterLogin)
            showScore();
        else if(mPageId == PAGE_PROFILE && mLastPageId == PAGE_PROFILE)
            showPage(PAGE_PROFILE);
        else
            changePage(mLastPageId);

        // activateApp here and deactivateApp in onPause are paired, so the app events logger sees
        // each resume and pause of this activity.
        AppEventsLogger.activateApp(this);
        // Gives Zensator a reference to the live activity on every resume, and onDestroy sets it
        // back to null. Setting it on each resume also covers a new instance created after an old
        // one was destroyed.
        if(!isZensatorNull())
            mZensator.mZensatorActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        dp("onPause");
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dp("onDestroyed");

        if(!isZensatorNull()) {
            // mbProfileShown works as a one-shot flag. When it is set, closing the activity calls
            // initAssistive and clears the flag, so a later destroy does not repeat the call.
            if (mZensator.mbProfileShown) {
                mZensator.initAssistive();
                mZensator.mbProfileShown = false;
            }

            // closed during login without a user: report the cancellation
            if (mZensator.mnReturnStatus == -1 && mZensator.nTag == 1 &&
                    (mZensator.msUserId == null || mZensator.msUserId.equals(""))) {
                Toast.makeText(ZensatorActivity.this, "Zensator Login User Canceled!",
                        Toast.LENGTH_LONG).show();
                // Sets the same status 16 and message as the back-key cancel path in onKeyUp, but
                // delivers them through RunOnUiModeTask with the handler name onReturnToDev
                // instead of a direct call. The task is an inner class of Zensator, so it is
                // created on mZensator.
                mZensator.mnReturnStatus = 16;
                mZensator.msReturnMessage = "user canceled";
                Zensator.RunOnUiModeTask roumt = mZensator.new RunOnUiModeTask();
                roumt.execute("onReturnToDev");
            }
            // Clears the back reference set in onResume, so Zensator no longer drives a destroyed
            // activity.
            mZensator.mZensatorActivity = null;
        }
    }

    /**
     * Back is resolved in priority order. When showScore has set loginFromScore, the activity
     * closes and both score flags are cleared. Otherwise returnPage may navigate, and a true
     * result consumes the key. Without a Zensator, default handling runs. In the last case a user
     * cancel with status 16 goes to onReturnToDev, mPageId is cleared and the default handling
     * closes the activity. Example: back on the profile page reaches that last case, because
     * returnPage has no profile entry and returns false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(mZensator.loginFromScore) {
                    mZensator.loginFromScore = false;
                    mZensator.scoreAfterLogin = false;
                    finish();
                    // finish only schedules the close, so initAssistive still runs here, before
                    // onDestroy.
                    mZensator.initAssistive();
                }
                else if(returnPage())
                    ret = true;
                else if(isZensatorNull())
                    ret = super.onKeyUp(keyCode, event);
                else {
                    mZensator.mnReturnStatus = 16;
                    mZensator.msReturnMessage = "User canceled";
                    mZensator.onReturnToDev(null);
                    mPageId = 0;
                    ret = super.onKeyUp(keyCode, event);
                }
                break;

            default:
                ret = super.onKeyUp(keyCode, event);
                break;
        }

        return ret;
    }

    /**
     * Moves the view 10 px right and back with a CycleInterpolator of 7 over 1000 ms, so it swings
     * seven times, about 143 ms per swing. The interpolated offset is back at 0 when time reaches
     * the end, so the view rests where it started.
     */
    private void doShakeAnim(View view) {
        Animation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(7));
        shake.setDuration(1000);
        view.startAnimation(shake);
    }

    /**
     * Shows msg with a Retry button that asks Zensator to resend the last post. Page ids are not
     * touched, so back handling still follows the page that was current before.
     */
    public void showMessages(String msg) {
        RelativeLayout mainrl = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrl.setLayoutParams(mainrllp);

        ImageView ivlogo = new ImageView(this);
        // Ids 1 and 2 only need to be unique inside mainrl. Through them the text sits BELOW the
        // logo and the retry button BELOW the text.
        ivlogo.setId(1);
        RelativeLayout.LayoutParams ivlogolp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivlogolp.setMargins(0, 5, 0, 10);
        ivlogolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivlogolp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivlogo.setLayoutParams(ivlogolp);
        if(!isZensatorNull())
            ivlogo.setImageBitmap(mZensator.getBitmapFromAsset("asstvlogo.png"));
        ivlogo.setScaleType(ImageView.ScaleType.CENTER);
        mainrl.addView(ivlogo);

        TextView tvmsg = new TextView(this);
        tvmsg.setId(2);
        RelativeLayout.LayoutParams tvmsglp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvmsglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvmsglp.addRule(RelativeLayout.BELOW, ivlogo.getId());
        tvmsglp.setMargins(0, 5, 0, 10);
        tvmsg.setLayoutParams(tvmsglp);
        tvmsg.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // A high line cap lets a long server message wrap over many lines instead of being cut
        // short.
        tvmsg.setMaxLines(128);
        tvmsg.setText(msg);
        mainrl.addView(tvmsg);

        Button btnretry = new Button(this);
        final int ntrybuttoncolor = 0xFFF7941E;
        // Type 0 asks RDrawable for a fully rounded shape in the given orange. The pressed and
        // enabled states share that color, and the disabled state is light gray.
        setButtonShape(btnretry, 0, ntrybuttoncolor);

        RelativeLayout.LayoutParams btnretrylp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnretrylp.setMargins(20, 10, 20, 10);
        btnretrylp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnretrylp.addRule(RelativeLayout.BELOW, tvmsg.getId());
        btnretry.setLayoutParams(btnretrylp);
        btnretry.setText("Retry");
        // Negative top padding lifts the label because RDrawable paints the shape only between 5%
        // and 80% of the button height. On a 100 px button that band runs from 5 to 80 px, so its
        // middle is near 42 px rather than 50.
        btnretry.setPadding(0, -20, 0, 0);
        btnretry.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnretry.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnretry.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnretry.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dp("retry..!!!");
                // The retry is left to Zensator. This page and both page ids stay as they are
                // until another show method replaces the panel's children.
                if (!isZensatorNull())
                    mZensator.retryPost();
            }
        });
        mainrl.addView(btnretry);

        // Removing all children first keeps exactly one page tree in the panel; every builder that
        // creates views repeats this pair of calls.
        mMainLayout.removeAllViews();
        mMainLayout.addView(mainrl);
    }

    /**
     * Pushes the current page into mLastPageId before switching, so returnPage can go back to it.
     * Example: pressing Register on the register page calls this with mPageId 3, leaving
     * mLastPageId 3 and mPageId 1, and back then takes the PAGE_LOADING case and fades to page 3.
     * When onResume calls it with both ids at 0, mLastPageId stays 0 and back finishes the
     * activity.
     */
    public void showLoading() {
        mLastPageId = mPageId;
        mPageId = PAGE_LOADING;
        RelativeLayout mainrl = new RelativeLayout(this);
        // setBackground exists from API 16; below that the container keeps its default background
        // and the panel shows through.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            mainrl.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainrl.setLayoutParams(mainrllp);

        ProgressBar pbints = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pbints.setId(1);
        RelativeLayout.LayoutParams pbintslp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbints.setLayoutParams(pbintslp);
        pbints.setIndeterminate(true);
        // MULTIPLY tints the indeterminate spinner by multiplying its pixels with the color
        // instead of replacing them, so the drawable's shape and transparency are kept.
        pbints.getIndeterminateDrawable().setColorFilter(0xFF0099CC, PorterDuff.Mode.MULTIPLY);
        pbints.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mainrl.addView(pbints);

        mMainLayout.removeAllViews();
        mMainLayout.addView(mainrl);
    }

    /**
     * Maps a page id to its builder, and each builder updates mPageId and mLastPageId itself. Ids
     * without a case, 0 and PAGE_SCORE, leave the current page untouched. PAGE_OTHERACC always
     * gets the manual-entry login form, while PAGE_LOGIN gets the saved-account spinner when
     * Zensator holds login page parameters.
     */
    private void showPage(final int page) {
        switch(page) {
            case PAGE_LOADING:
                showLoading();
                break;

            case PAGE_LOGIN:
                showLoginPage(false);
                break;

            case PAGE_REGISTER:
                showRegisterPage();
                break;

            case PAGE_OTHERACC:
                showLoginPage(true);
                break;

            case PAGE_FACEBOOK:
                showFacebookPage();
                break;

            case PAGE_PROFILE:
                showProfilePage();
                break;

            case PAGE_SUPPORT:
                showSupportPage();
                break;
        }
    }

    /**
     * Sets the enabled flag on the view and, by recursion, on every descendant, because disabling
     * a ViewGroup alone does not disable its children. showFacebookPage uses it to block the
     * current page while the Facebook login screen is up.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Each phase lasts 600 ms, so a switch takes 1.2 s. The page ids change only when showPage
     * runs at the end of the fade-out, so code reading mPageId during the fade still sees the old
     * page. Below API 12, where animate() is not available, the page is swapped at once.
     */
    public void changePage(final int page) {
        // fade out, swap the page, fade back in
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            ViewPropertyAnimator vpa = mMainLayout.animate();
            vpa.setDuration(600);
            vpa.translationY(0).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            showPage(page);
                            // The fade-in must clear the listener because ViewPropertyAnimator
                            // keeps it between animations. Otherwise the end of the fade-in would
                            // call showPage again and start the same fade-in, over and over.
                            ViewPropertyAnimator vpa = mMainLayout.animate();
                            vpa.setDuration(600);
                            vpa.translationY(0).alpha(1).setListener(null);
                        }
                    });
        } else
            showPage(page);
    }

    /**
     * A one-step back history. nlandpage is profile when Zensator reports a login and login
     * otherwise. The method returns true when the current page handles back, even when handling
     * means doing nothing, and onKeyUp then consumes the key. Pages without a case (profile, score
     * and 0) return false. Example: going from the login page (2) to register stores 2, and back
     * on register fades to page 2.
     */
    public boolean returnPage() {
        int nlastpage = mLastPageId;
        boolean bret = false;
        int nlandpage;

        // page to land on when no previous page is kept
        if(mZensator != null && mZensator.mbLoggedIn)
            nlandpage = PAGE_PROFILE;
        else
            nlandpage = PAGE_LOGIN;

        switch(mPageId) {
            // Loading with no earlier page recorded, as when onResume started from both ids at 0,
            // closes the activity. Otherwise it returns to the page that started the wait.
            case PAGE_LOADING:
                if(nlastpage == 0)
                    finish();
                else
                    changePage(nlastpage);
                bret = true;
                break;

            // Back on the login page, or while the Facebook login is open, is consumed without
            // navigating, so onKeyUp's cancel path is not reached from these pages.
            case PAGE_LOGIN:
                bret = true;
                break;

            // Returns to the page register was opened from. nlandpage is kept as the new previous
            // page only when that page was the other-account form; from any other page it becomes
            // 0.
            case PAGE_REGISTER:
                if(nlastpage != PAGE_OTHERACC)
                    nlandpage = 0;

                mLastPageId = nlandpage;
                changePage(nlastpage);
                bret = true;
                break;

            // The other-account form returns to the landing page and clears the history, so a
            // later back is decided by that page's own case.
            case PAGE_OTHERACC:
                mLastPageId = 0;
                changePage(nlandpage);
                bret = true;
                break;

            case PAGE_FACEBOOK:
                bret = true;
                break;

            // Support always returns to profile, with the history cleared.
            case PAGE_SUPPORT:
                mLastPageId = 0;
                changePage(PAGE_PROFILE);
                bret = true;
                break;
        }

        return bret;
    }

    /**
     * Builds the registration form inside a ScrollView. The AtomicBoolean objects act as mutable
     * flags for the anonymous text watchers, since captured locals must be final. Register is
     * enabled only when email, password and confirmation are all non-empty; the phone number is
     * optional. The previous page is stored before mPageId becomes PAGE_REGISTER, for returnPage.
     */
    public void showRegisterPage() {
        mLastPageId = mPageId;
        mPageId = PAGE_REGISTER;
        final AtomicBoolean betemail = new AtomicBoolean(false);
        final AtomicBoolean betphonenum = new AtomicBoolean(false);
        final AtomicBoolean betpassword = new AtomicBoolean(false);
        final AtomicBoolean betconfpasswd = new AtomicBoolean(false);
        RelativeLayout mainrl = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrl.setLayoutParams(mainrllp);

        ImageView ivlogo = new ImageView(this);
        ivlogo.setId(1);
        RelativeLayout.LayoutParams ivlogolp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivlogolp.setMargins(0, 10, 0, 10);
        ivlogolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivlogolp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivlogo.setLayoutParams(ivlogolp);
        if(!isZensatorNull())
            ivlogo.setImageBitmap(mZensator.getBitmapFromAsset("gamesparklogo.png"));
        ivlogo.setScaleType(ImageView.ScaleType.CENTER);
        mainrl.addView(ivlogo);

        // Error banner under the logo. The email field is placed BELOW its id 7 even while it is
        // GONE, because RelativeLayout then follows the hidden view's own BELOW rule up to the
        // logo.
        final TextView tverror = new TextView(this);
        tverror.setId(7);
        RelativeLayout.LayoutParams tverrorlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tverrorlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tverrorlp.addRule(RelativeLayout.BELOW, ivlogo.getId());
        tverrorlp.setMargins(0, 5, 0, 5);
        tverror.setLayoutParams(tverrorlp);
        tverror.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tverror.setMaxLines(128);
        tverror.setTextColor(0xFFF9FBE7);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tverror.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tverror.setBackground(new ColorDrawable(0xFFEF5350));
        }
        tverror.setPadding(15,15,15,15);
        tverror.setText(mZensator.notifMessage);
        mainrl.addView(tverror);

        // The banner shows notifMessage only when the last return status is 8. It then stays 3.5
        // s, fades over 2 s and is set GONE when the fade ends, about 5.5 s in all. Any other
        // status hides it at once.
        if(mZensator.mnReturnStatus != 8)
            tverror.setVisibility(View.GONE);
        else {
            tverror.setVisibility(View.VISIBLE);
            // The Handler binds to the looper of the thread that builds the page, so the delayed
            // fade runs on that same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(2000);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tverror.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    tverror.startAnimation(anim);
                }
            }, 3500);
        }

        // The button is created before the fields because their watchers capture it; it is styled
        // and added further down.
        final Button btnregister = new Button(this);
        final EditText etemail = new EditText(this);
        etemail.setId(2);
        RelativeLayout.LayoutParams etemaillp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etemaillp.setMargins(0, 10, 0, 0);
        etemaillp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        etemaillp.addRule(RelativeLayout.BELOW, tverror.getId());
        etemail.setLayoutParams(etemaillp);
        etemail.setHint("Email");
        etemail.setMinLines(1);
        etemail.setMaxLines(3);
        etemail.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        etemail.setTextAppearance(this, android.R.style.TextAppearance_Small);
        // Each watcher updates its own flag and recomputes the button state from all three, so
        // clearing any required field disables Register again.
        etemail.addTextChangedListener(new EditTextWatcher(etemail) {
            public void afterTextChanged(Editable s) {
                betemail.set(s.length()>0);
                if(betemail.get() && betpassword.get() && betconfpasswd.get())
                    btnregister.setEnabled(true);
                else
                    btnregister.setEnabled(false);
            }
        });
        mainrl.addView(etemail);

        final EditText etphonenum = new EditText(this);
        etphonenum.setId(3);
        RelativeLayout.LayoutParams etphonenumlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etphonenumlp.setMargins(0, 10, 0, 0);
        etphonenumlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        etphonenumlp.addRule(RelativeLayout.BELOW, etemail.getId());
        etphonenum.setLayoutParams(etphonenumlp);
        etphonenum.setHint("E.g. 8123456789");
        etphonenum.setMinLines(1);
        etphonenum.setMaxLines(3);
        etphonenum.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        etphonenum.setTextAppearance(this, android.R.style.TextAppearance_Small);
        // Rejects a whole insertion if any inserted character is not a digit: returning an empty
        // string drops the change, and returning null keeps it. Typing 8 is kept, while pasting
        // 81-23 is dropped entirely instead of becoming 8123. Deletions pass, because their source
        // range is empty and the loop does not run.
        etphonenum.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        boolean bret = false;
                        for (int i = start; i < end; i++) {
                            if (!Character.isDigit(source.charAt(i))) {
                                bret = true;
                                break;
                            }
                        }

                        return (bret) ? "" : null;
                    }
                }
        });
        // The phone class only chooses the keypad. Symbols such as + or spaces typed on it are
        // still removed by the filter above.
        etphonenum.setInputType(InputType.TYPE_CLASS_PHONE);
        mainrl.addView(etphonenum);

        final EditText etpassword = new EditText(this);
        etpassword.setId(4);
        RelativeLayout.LayoutParams etpasswordlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etpasswordlp.setMargins(0, 10, 0, 0);
        etpasswordlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        etpasswordlp.addRule(RelativeLayout.BELOW, etphonenum.getId());
        etpassword.setLayoutParams(etpasswordlp);
        etpassword.setHint("Password");
        etpassword.setMinLines(1);
        etpassword.setMaxLines(3);
        etpassword.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etpassword.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        etpassword.setTextAppearance(this, android.R.style.TextAppearance_Small);
        etpassword.addTextChangedListener(new EditTextWatcher(etpassword) {
            public void afterTextChanged(Editable s) {
                betpassword.set(s.length()>0);
                if(betemail.get() && betpassword.get() && betconfpasswd.get())
                    btnregister.setEnabled(true);
                else
                    btnregister.setEnabled(false);
            }
        });
        mainrl.addView(etpassword);

        final EditText etconfpasswd = new EditText(this);
        etconfpasswd.setId(5);
        RelativeLayout.LayoutParams etconfpasswdlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etconfpasswdlp.setMargins(0, 10, 0, 0);
        etconfpasswdlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        etconfpasswdlp.addRule(RelativeLayout.BELOW, etpassword.getId());
        etconfpasswd.setLayoutParams(etconfpasswdlp);
        etconfpasswd.setHint("Password Again");
        etconfpasswd.setMinLines(1);
        etconfpasswd.setMaxLines(3);
        etconfpasswd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etconfpasswd.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        etconfpasswd.setTextAppearance(this, android.R.style.TextAppearance_Small);
        etconfpasswd.addTextChangedListener(new EditTextWatcher(etconfpasswd) {
            public void afterTextChanged(Editable s) {
                betconfpasswd.set(s.length()>0);
                if(betemail.get() && betpassword.get() && betconfpasswd.get())
                    btnregister.setEnabled(true);
                else
                    btnregister.setEnabled(false);
            }
        });
        mainrl.addView(etconfpasswd);

        // Register and Back share one horizontal row, placed under the confirm field through its
        // id 5.
        LinearLayout lllogin = new LinearLayout(this);
        lllogin.setId(6);
        RelativeLayout.LayoutParams llloginlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llloginlp.setMargins(0, 20, 0, 10);
        llloginlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llloginlp.addRule(RelativeLayout.BELOW, etconfpasswd.getId());
        lllogin.setLayoutParams(llloginlp);

        final int ntrybuttoncolor = 0xFFF7941E;
        // Register and Back form one split button, with type 1 rounding only the left half and
        // type 2 only the right. With widths of 0 and weights of 1 and 0.5, Register gets two
        // thirds of the row and Back one third.
        setButtonShape(btnregister, 1, ntrybuttoncolor);
        LinearLayout.LayoutParams btnregisterlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnregisterlp.setMargins(0, 0, 1, 0);
        btnregisterlp.weight = 1;
        btnregister.setLayoutParams(btnregisterlp);
        btnregister.setText((mbBindMode) ? "Bind New" : "Register");
        btnregister.setPadding(0, -20, 0, 0);
        btnregister.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnregister.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnregister.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnregister.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    String semail = etemail.getText().toString();
                    String sphonenum = etphonenum.getText().toString();
                    String spassword = etpassword.getText().toString();
                    String sconfpasswd = etconfpasswd.getText().toString();
                    dp(String.format("email: %s, phonenum: %s",
                            semail,
                            sphonenum));

                    // The format test only asks for an @ and a dot anywhere in the text. Text
                    // holding both passes even when the dot comes before the @, and text with an @
                    // but no dot fails. The password test after it compares the two entries
                    // exactly.
                    if (!(semail.indexOf("@") != -1 && semail.indexOf(".") != -1)) {
                        dp("Email is not in correct format");
                        doShakeAnim(etemail);
                        Toast.makeText(ZensatorActivity.this, "Email is not in correct format!",
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!spassword.equals(sconfpasswd)) {
                        dp("password mismatch");
                        Toast.makeText(ZensatorActivity.this, "Password mismatch!",
                                Toast.LENGTH_LONG).show();
                        doShakeAnim(etpassword);
                        doShakeAnim(etconfpasswd);
                    } else {
                        // showLoading runs first so register becomes the previous page, and back
                        // while the request is pending leads here again. Email, password and phone
                        // go to doRegister exactly as typed, together with mbBindMode.
                        showLoading();
                        dp("do register new account");
                        mZensator.doRegister(semail, spassword, sphonenum, mbBindMode);
                    }
                }
            }
        });
        lllogin.addView(btnregister);
        // Starts disabled because every field is empty; the watchers enable it as text arrives.
        btnregister.setEnabled(false);

        Button btnback = new Button(this);
        setButtonShape(btnback, 2, ntrybuttoncolor);
        LinearLayout.LayoutParams btnbacklp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnbacklp.setMargins(1, 0, 0, 0);
        btnbacklp.weight = 0.5f;
        btnback.setLayoutParams(btnbacklp);
        btnback.setText("Back");
        btnback.setPadding(0, -20, 0, 0);
        btnback.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnback.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnback.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnback.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnPage();
            }
        });
        lllogin.addView(btnback);
        mainrl.addView(lllogin);

        // The form sits in a ScrollView, with its bars hidden, so it can scroll when the keyboard
        // or a small screen leaves too little height.
        ScrollView sv = new ScrollView(this);
        RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(svlp);
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(mainrl);

        mMainLayout.removeAllViews();
        mMainLayout.addView(sv);
    }

    /**
     * Builds no view of its own. It records PAGE_FACEBOOK, disables the page still on screen and
     * starts the Facebook login screen with read permissions. The result reaches the
     * FacebookCallback through onActivityResult, and while this id is current, back does nothing.
     */
    public void showFacebookPage() {
        mLastPageId = mPageId;
        mPageId = PAGE_FACEBOOK;

        enableDisableView(mMainLayout, false);

        List<String> permissionNeeds = Arrays.asList("public_profile", "user_friends");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

    }

    /**
     * Two forms share this builder. With no mLoginPageParams in Zensator, or for the other-account
     * page, it shows email and password fields; otherwise it shows a spinner of stored entries
     * plus Other Account. lastId holds the id of the lowest view so each new view goes BELOW it,
     * and at the end that id also shows which form was built.
     */
    public void showLoginPage(final boolean onOtherAccount) {
        mLastPageId = mPageId;
        mPageId = onOtherAccount ? PAGE_OTHERACC : PAGE_LOGIN;
        final AtomicBoolean betemail = new AtomicBoolean(false);
        final AtomicBoolean betpassword = new AtomicBoolean(false);

        RelativeLayout mainrl = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrl.setLayoutParams(mainrllp);

        ImageView ivlogo = new ImageView(this);
        ivlogo.setId(1);
        RelativeLayout.LayoutParams ivlogolp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivlogolp.setMargins(0, 10, 0, 10);
        ivlogolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivlogolp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivlogo.setLayoutParams(ivlogolp);
        if(!isZensatorNull())
            ivlogo.setImageBitmap(mZensator.getBitmapFromAsset("gamesparklogo.png"));
        ivlogo.setScaleType(ImageView.ScaleType.CENTER);
        mainrl.addView(ivlogo);

        int lastId = ivlogo.getId();
        int nSpinnerIdx = 0;
        Button btnqstart = null;
        final TextView tverror = new TextView(this);
        tverror.setId(7);
        RelativeLayout.LayoutParams tverrorlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tverrorlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tverrorlp.addRule(RelativeLayout.BELOW, lastId);
        tverrorlp.setMargins(0, 5, 0, 5);
        tverror.setLayoutParams(tverrorlp);
        tverror.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tverror.setMaxLines(128);
        tverror.setTextColor(0xFFF9FBE7);
        tverror.setText(mZensator.notifMessage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tverror.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tverror.setBackground(new ColorDrawable(0xFFEF5350));
        }
        tverror.setPadding(15,15,15,15);
        mainrl.addView(tverror);

        // Same banner timing as the register page, but tied to status 6 and without an explicit
        // VISIBLE call, since a new view is visible by default.
        if(mZensator.mnReturnStatus != 6)
            tverror.setVisibility(View.GONE);
        else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(2000);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tverror.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    tverror.startAnimation(anim);
                }
            }, 3500);
        }

        // From here lastId starts at the banner's id 7, so the first field or the spinner goes
        // below the banner, or below the logo while the banner is GONE.
        lastId = tverror.getId();
        final Button btnlogin = new Button(this);
        EditText etemail = null;
        EditText etpassword = null;

        // Manual-entry form with email as id 4 and password as id 5. Both watchers recompute the
        // login button from the two flags, so both fields must be non-empty.
        if(!isZensatorNull() && (mZensator.mLoginPageParams == null || onOtherAccount)) {
            etemail = new EditText(this);
            etemail.setId(4);
            RelativeLayout.LayoutParams etemaillp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            etemaillp.setMargins(0, 10, 0, 0);
            etemaillp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            etemaillp.addRule(RelativeLayout.BELOW, lastId);
            etemail.setLayoutParams(etemaillp);
            etemail.setHint("Email...");
            etemail.setMinLines(1);
            etemail.setMaxLines(3);
            etemail.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            etemail.setTextAppearance(this, android.R.style.TextAppearance_Small);
            mainrl.addView(etemail);
            etemail.addTextChangedListener(new EditTextWatcher(etemail) {
                public void afterTextChanged(Editable s) {
                    betemail.set(s.length() > 0);
                    if (betemail.get() && betpassword.get())
                        btnlogin.setEnabled(true);
                    else
                        btnlogin.setEnabled(false);
                }
            });

            lastId = etemail.getId();
            etpassword = new EditText(this);
            etpassword.setId(5);
            RelativeLayout.LayoutParams etpasswordlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            etpasswordlp.setMargins(0, 0, 0, 10);
            etpasswordlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            etpasswordlp.addRule(RelativeLayout.BELOW, lastId);
            etpassword.setLayoutParams(etpasswordlp);
            etpassword.setHint("Password...");
            etpassword.setMinLines(1);
            etpassword.setMaxLines(3);
            etpassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etpassword.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            etpassword.setTextAppearance(this, android.R.style.TextAppearance_Small);
            etpassword.addTextChangedListener(new EditTextWatcher(etpassword) {
                public void afterTextChanged(Editable s) {
                    betpassword.set(s.length() > 0);
                    if (betemail.get() && betpassword.get())
                        btnlogin.setEnabled(true);
                    else
                        btnlogin.setEnabled(false);
                }
            });
            mainrl.addView(etpassword);
            lastId = etpassword.getId();
        }
        else {
            boolean bqs = true;
            // Saved-account form. Each stored parameter becomes a spinner entry, and
            // Facebook_Enabled is replaced by fb: followed by the name getFacebookName gives for
            // that index. Other Account is always appended last, so an email entry and
            // Facebook_Enabled give three entries: the email, the fb: entry and Other Account.
            final ArrayList<String> spinnerArray = new ArrayList<>();
            if(!isZensatorNull())
                for (int i = 0; i < mZensator.mLoginPageParams.length; i++) {
                    String s = mZensator.mLoginPageParams[i];

                    if (s.equals("Guest")) {
                        bqs = true;
                    }

                    if(s.equals("Facebook_Enabled"))
                        s = "fb: "+mZensator.getFacebookName(i);
                    spinnerArray.add(s);
                }
            spinnerArray.add("Other Account");

            if(bqs && nSpinnerIdx != 0)
                btnqstart.setVisibility(View.GONE);

            Spinner spinner = new Spinner(this);
            spinner.setId(3);
            RelativeLayout.LayoutParams spinnerlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            spinnerlp.setMargins(0, 10, 0, 10);
            spinnerlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            spinnerlp.addRule(RelativeLayout.BELOW, lastId);
            spinner.setLayoutParams(spinnerlp);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            // Reads the label of the spinner's shown view into msSpinnerSelected. A Spinner
            // reports its initial selection once laid out, so the first entry is stored without
            // user action. Choosing Other Account switches to the manual form; with an empty
            // parameter array it is the only entry, so the switch starts as soon as that initial
            // selection is reported.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                           long arg3) {
                    TextView tv = (TextView) arg0.getChildAt(0);
                    tv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    String s = tv.getText().toString();
                    msSpinnerSelected = s;
                    if(msSpinnerSelected.equals("Other Account"))
                        changePage(PAGE_OTHERACC);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            mainrl.addView(spinner);
            lastId = spinner.getId();
        }

        LinearLayout lllogin = new LinearLayout(this);
        lllogin.setId(6);
        RelativeLayout.LayoutParams llloginlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llloginlp.setMargins(0, 10, 0, 0);
        llloginlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llloginlp.addRule(RelativeLayout.BELOW, lastId);
        lllogin.setLayoutParams(llloginlp);

        final int ntrybuttoncolor = 0xFFF7941E;
        setButtonShape(btnlogin, 1, ntrybuttoncolor);
        LinearLayout.LayoutParams btnloginlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnloginlp.setMargins(0, 0, 1, 0);
        btnloginlp.weight = 1;
        btnlogin.setLayoutParams(btnloginlp);
        btnlogin.setText((mbBindMode) ? "Bind" : "Login");
        btnlogin.setPadding(0, -20, 0, 0);
        btnlogin.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnlogin.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnlogin.setTextColor(this.getResources().getColor(android.R.color.background_light));
        // etemail and etpassword are reassigned above, so final copies are needed for the click
        // handler. Both are null in the spinner form, and that is how the handler tells the forms
        // apart.
        final EditText fetemail = etemail, fetpassword = etpassword;
        btnlogin.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    // Defaults come from the spinner, with an empty password; the manual form
                    // replaces both with the typed text.
                    String semail = msSpinnerSelected;
                    String spassword = "";
                    if (!(fetemail == null || fetpassword == null)) {
                        semail = fetemail.getText().toString();
                        spassword = fetpassword.getText().toString();
                    }
                    dp(String.format("email: %s",
                            semail));

                    // The format is checked only in the manual form and only when the text lacks
                    // fb:; stored entries skip validation.
                    if ((fetemail != null && semail.indexOf("fb:")==-1) &&
                            (
                                    !(semail.indexOf("@") != -1 && semail.indexOf(".") != -1)
                            )
                            ) {
                        dp("Email is not in correct format");
                        doShakeAnim(fetemail);
                        Toast.makeText(ZensatorActivity.this, "Email is not in correct format!",
                                Toast.LENGTH_LONG).show();
                    } else {
                        showLoading();
                        dp("do login or bind account");
                        if(fetemail == null || semail.indexOf("fb:")!=-1 || fetpassword == null) {
                            // log in with the stored credentials of the selected account
                            String[] spref = mZensator.loadLoginPref();
                            // Spinner labels for Facebook entries carry the fb: prefix, so they
                            // are mapped back to the stored key Facebook_Enabled before lookup.
                            // The position of that name in spref[0] selects the matching entry in
                            // spref[1].
                            if(semail.indexOf("fb:")!=-1)
                                semail = "Facebook_Enabled";
                            String lidx = mZensator.getIndexInJsonArray(spref[0], semail);
                            String spwd = mZensator.getStringFromJsonArray(spref[1], lidx);
                            // A Facebook entry with a non-empty stored value logs in through
                            // doFbLogin with the decoded value. Other entries, and a Facebook
                            // entry with nothing stored, go through doLogin with the decoded
                            // value.
                            if (semail.equals("Facebook_Enabled") && spwd != null && !spwd.equals(""))
                                mZensator.doFbLogin(mZensator.decodeEncryptedPassword(spwd), mbBindMode);
                            else
                                mZensator.doLogin(semail, mZensator.decodeEncryptedPassword(spwd), mbBindMode);
                            mbBindMode = false;
                        }
                        else {
                            // A typed password is encoded with getEncryptedPassword before
                            // doLogin. Both paths clear mbBindMode after sending, so the next
                            // login is plain unless Bind Facebook is pressed again.
                            String sep = mZensator.getEncryptedPassword(spassword);
                            mZensator.doLogin(semail, sep, mbBindMode);
                            mbBindMode = false;
                        }
                    }
                }
            }
        });
        lllogin.addView(btnlogin);

        // Id 5 is the password field, which is the last view only in the manual form. So only that
        // form starts with Login disabled until both fields have text; the spinner form already
        // has a selection and stays enabled.
        if(lastId == 5)
            btnlogin.setEnabled(false);

        // The other-account form pairs Login with a right-rounded Back button, weights 1 and 0.5,
        // so two thirds and one third of the row. The other case pairs it with a Facebook button
        // of equal weight, half the row each.
        if(onOtherAccount) {
            Button btnback = new Button(this);
            setButtonShape(btnback, 2, ntrybuttoncolor);
            LinearLayout.LayoutParams btnbacklp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnbacklp.setMargins(1, 0, 0, 0);
            btnbacklp.weight = 0.5f;
            btnback.setLayoutParams(btnbacklp);
            btnback.setPadding(0, -10, 0, 0);
            btnback.setText("Back");
            btnback.setPadding(0, -20, 0, 0);
            btnback.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            btnback.setTextAppearance(this, android.R.style.TextAppearance_Small);
            btnback.setTextColor(this.getResources().getColor(android.R.color.background_light));
            btnback.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnPage();
                }
            });
            lllogin.addView(btnback);
        }
        else {
            Button btnfacebook = new Button(this);
            final int nfbbuttoncolor = 0xFF5A76BC;
            setButtonShape(btnfacebook, 2, nfbbuttoncolor);

            LinearLayout.LayoutParams btnfacebooklp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnfacebooklp.setMargins(0, 0, 0, 0);
            btnfacebooklp.weight = 1;
            btnfacebook.setLayoutParams(btnfacebooklp);

            btnfacebook.setText("Facebook");
            btnfacebook.setPadding(0, -20, 0, 0);
            btnfacebook.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            btnfacebook.setTextAppearance(this, android.R.style.TextAppearance_Small);
            btnfacebook.setTextColor(this.getResources().getColor(android.R.color.background_light));
            btnfacebook.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changePage(PAGE_FACEBOOK);
                }
            });
            lllogin.addView(btnfacebook);
        }

        mainrl.addView(lllogin);

        // Register sits below the whole row through lllogin's id 6 and opens the register page,
        // whose back returns here.
        Button btnregister = new Button(this);
        final int nregbuttoncolor = 0xFFF7941E;
        setButtonShape(btnregister, 0, nregbuttoncolor);

        RelativeLayout.LayoutParams btnregisterlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnregisterlp.setMargins(0, 10, 0, 0);
        btnregisterlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnregisterlp.addRule(RelativeLayout.BELOW, lllogin.getId());
        btnregister.setLayoutParams(btnregisterlp);
        btnregister.setText((mbBindMode) ? "Bind New" : "Register");
        btnregister.setPadding(0, -20, 0, 0);
        btnregister.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnregister.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnregister.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnregister.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(PAGE_REGISTER);
            }
        });
        mainrl.addView(btnregister);

        ScrollView sv = new ScrollView(this);
        RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(svlp);
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(mainrl);

        mMainLayout.removeAllViews();
        mMainLayout.addView(sv);
    }

    /**
     * Shows the score sheet from the JSON text in mZensator.msScoreValue: user_id, user_score,
     * ranking and ad_url. Parsing stops at the first missing or mistyped key, so later values keep
     * their defaults of null or 0. Unlike the other builders it leaves mPageId and mLastPageId
     * unchanged and sets loginFromScore, which onKeyUp checks first to close the activity on back.
     */
    public void showScore() {
        String s = mZensator.msScoreValue;
        String user_id = null;
        int user_score = 0, ID_TV_SCORE = 1, ID_TV_INFO = 2;
        String jrank = null;
        String urlads = null;
        try {
            JSONObject jobj = new JSONObject(s);
            user_id = jobj.getString("user_id");
            user_score = jobj.getInt("user_score");
            jrank = jobj.getString("ranking");
            urlads = jobj.getString("ad_url");

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        RelativeLayout mainrl = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrl.setLayoutParams(mainrllp);

        // 1. Your score: ...
        TextView tvscore = new TextView(this);
        tvscore.setId(ID_TV_SCORE);
        RelativeLayout.LayoutParams tvscorelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvscorelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvscorelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvscorelp.setMargins(0, 15, 0, 30);
        tvscore.setLayoutParams(tvscorelp);
        tvscore.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large_Inverse);

        tvscore.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvscore.setText("Your score : "+String.valueOf(user_score));
        mainrl.addView(tvscore);

        // 2. Users Top Score
        TextView tvInfo = new TextView(this);
        tvInfo.setId(ID_TV_INFO);
        RelativeLayout.LayoutParams tvInfolp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvInfolp.addRule(RelativeLayout.BELOW, ID_TV_SCORE);
        tvInfolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvInfolp.setMargins(0, 5, 0, 10);
        tvInfo.setLayoutParams(tvInfolp);
        tvInfo.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);

        tvInfo.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvInfo.setText("Users Top Score");
        mainrl.addView(tvInfo);

        // 3. Users List Title
        TextView tvLabelName = new TextView(this);
        tvLabelName.setId(ID_TV_INFO + 1);
        RelativeLayout.LayoutParams tvLabelNamelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLabelNamelp.addRule(RelativeLayout.BELOW, ID_TV_INFO);
        tvLabelNamelp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvLabelNamelp.setMargins(15, 5, 0, 5);
        tvLabelName.setLayoutParams(tvLabelNamelp);
        tvLabelName.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);

        tvLabelName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvLabelName.setText("User");
        mainrl.addView(tvLabelName);

        TextView tvLabelScr = new TextView(this);
        RelativeLayout.LayoutParams tvLabelScrlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLabelScrlp.addRule(RelativeLayout.BELOW, ID_TV_INFO);
        tvLabelScrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tvLabelScrlp.setMargins(0, 5, 15, 5);
        tvLabelScr.setLayoutParams(tvLabelScrlp);
        tvLabelScr.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);

        tvLabelScr.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvLabelScr.setText("Score");
        mainrl.addView(tvLabelScr);

        View dividerlabel = new View(this);
        dividerlabel.setId(ID_TV_INFO + 2);
        RelativeLayout.LayoutParams dllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dllp.addRule(RelativeLayout.BELOW, ID_TV_INFO + 1);
        dividerlabel.setLayoutParams(dllp);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            dividerlabel.setBackground(new ColorDrawable(Color.LTGRAY));
        mainrl.addView(dividerlabel);

        // Rows are chained by view id. Score text is 1, title 2, "User" label 3, divider 4, and
        // row i's name gets id 5+i, placed below id 4+i. With three rows the names are 5, 6, 7,
        // ID_ADS ends at 7, the WebView gets 8 and sits below 7. With no rows ID_ADS stays at the
        // divider's 4, so the WebView gets 5 and sits under the divider.
        int cid2 = ID_TV_INFO + 2;
        int ID_ADS = cid2;

        try {
            JSONArray jarr = new JSONArray(jrank);
            for (int i = 0; i < jarr.length(); i++) {
                // getString returns a nested object as its JSON text, so each ranking element may
                // be an object or a string holding one, and either is parsed into juser. A bad
                // element stops the loop, and the rows added so far stay on the page.
                JSONObject juser = new JSONObject(jarr.getString(i));
                String user_name ="";
                String suser_id="";
                int suser_score=0;
                user_name = juser.getString("user_name");
                suser_id = juser.getString("user_id");
                suser_score = juser.getInt("user_score");

                TextView tvItem = new TextView(this);
                tvItem.setId(cid2 + i + 1);
                RelativeLayout.LayoutParams tvItemlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvItemlp.addRule(RelativeLayout.BELOW, cid2 + i);
                tvItemlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                tvItemlp.setMargins(15, 5, 0, 5);
                tvItem.setLayoutParams(tvItemlp);
                tvItem.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
                // The row whose user_id equals the player's id from the top-level object is drawn
                // bold and orange, in both the name and the score column.
                if (suser_id.equals(user_id)) {
                    tvItem.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    tvItem.setTextColor(0xFFF7941E);
                } else {
                    tvItem.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                }
                tvItem.setText(String.valueOf(i + 1)+". "+user_name);
                mainrl.addView(tvItem);

                TextView tvItemScr = new TextView(this);
                RelativeLayout.LayoutParams tvItemScrlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvItemScrlp.addRule(RelativeLayout.BELOW, cid2 + i);
                tvItemScrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tvItemScrlp.setMargins(0, 5, 15, 5);
                tvItemScr.setLayoutParams(tvItemScrlp);
                tvItemScr.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium_Inverse);
                if (suser_id.equals(user_id)) {
                    tvItemScr.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    tvItemScr.setTextColor(0xFFF7941E);
                } else {
                    tvItemScr.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                }
                tvItemScr.setText(String.valueOf(suser_score));
                mainrl.addView(tvItemScr);

                View divider = new View(this);
                RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                dlp.addRule(RelativeLayout.BELOW, cid2 + i + 1);
                divider.setLayoutParams(dlp);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                    divider.setBackground(new ColorDrawable(Color.LTGRAY));
                mainrl.addView(divider);
                ID_ADS = cid2 + i + 1;

            }
        } catch (JSONException jsns) {
        }
        // The progress bar stays until the WebView reports onPageFinished. Its BELOW rule names
        // ID_ADS + 1, the id the WebView receives just below.
        final ProgressBar pgb = new ProgressBar(this);

        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        plp.addRule(RelativeLayout.CENTER_VERTICAL);
        plp.addRule(RelativeLayout.BELOW, ID_ADS + 1);
        pgb.setLayoutParams(plp);
        mainrl.addView(pgb);

        // Ads
        WebView webView = new WebView(this);
        webView.setId(ID_ADS + 1);

        RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.addRule(RelativeLayout.BELOW, ID_ADS);
        wlp.setMargins(0, 20, 0, 0);
        webView.setLayoutParams(wlp);

        // Besides hiding the progress bar, setting a WebViewClient makes link taps load inside
        // this WebView instead of being handed to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pgb.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(urlads);
        mainrl.addView(webView);

        ScrollView sv = new ScrollView(this);
        RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(svlp);
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(mainrl);

        // Set just before the sheet replaces the panel. onKeyUp checks it first, and that branch
        // clears it together with scoreAfterLogin.
        mZensator.loginFromScore = true;
        mMainLayout.removeAllViews();
        mMainLayout.addView(sv);
    }

    /**
     * Builds the logged-in page from the stored account list and Zensator's fields. Buttons are
     * chained through lastcid with fixed ids 3 to 9. Hidden buttons stay in the chain, because
     * RelativeLayout follows a GONE anchor's own BELOW rule.
     */
    public void showProfilePage() {
        mLastPageId = mPageId;
        mPageId = PAGE_PROFILE;

        RelativeLayout mainrl = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrl.setLayoutParams(mainrllp);

        // loadLoginPref arrays are parallel: [0] account names, [2] encoded ZensaTor ids, and [3]
        // the index of the active account.
        final String[] spref = mZensator.loadLoginPref();
        // aidx selects the active account, and the same index reads the email from spref[0] and
        // the encoded id from spref[2], which is decoded for display.
        String aidx = spref[3];
        String semail = mZensator.getStringFromJsonArray(spref[0], aidx);
        final String sgpid = mZensator.getStringFromJsonArray(spref[2], aidx);

        TextView tvprofile = new TextView(this);
        tvprofile.setId(1);
        RelativeLayout.LayoutParams tvprofilelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvprofilelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvprofilelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvprofilelp.setMargins(0, 5, 0, 5);
        tvprofile.setLayoutParams(tvprofilelp);
        tvprofile.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tvprofile.setMaxLines(128);
        mainrl.addView(tvprofile);

        isZensatorNull();
        final int cid = 1;
        int lastcid = cid;
        // An fb_id equal to the string false shows Bind Facebook with a note, and the header shows
        // the stored email. Any other fb_id replaces the email in the header and skips the bind
        // controls.
        if(mZensator.fb_id.equals("false")) {
            Button btnbindfb = new Button(this);
            btnbindfb.setId(3);
            final int nfbbuttoncolor = 0xFF5A76BC;
            setButtonShape(btnbindfb, 0, nfbbuttoncolor);

            RelativeLayout.LayoutParams btnbindfblp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnbindfblp.setMargins(0, 0, 0, 0);
            btnbindfblp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            btnbindfblp.addRule(RelativeLayout.BELOW, lastcid);
            btnbindfb.setLayoutParams(btnbindfblp);

            btnbindfb.setText("Bind Facebook");
            btnbindfb.setPadding(0, -20, 0, 0);
            btnbindfb.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            btnbindfb.setTextAppearance(this, android.R.style.TextAppearance_Small);
            btnbindfb.setTextColor(this.getResources().getColor(android.R.color.background_light));
            btnbindfb.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bind mode is set before the Facebook page opens, so the Graph callback
                    // passes true to doFbLogin when the response arrives.
                    mbBindMode = true;
                    changePage(PAGE_FACEBOOK);
                }
            });
            mainrl.addView(btnbindfb);
            lastcid = btnbindfb.getId();

            TextView tvaboutbind = new TextView(this);
            tvaboutbind.setId(5);
            RelativeLayout.LayoutParams tvaboutbindlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tvaboutbindlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tvaboutbindlp.addRule(RelativeLayout.BELOW, btnbindfb.getId());
            tvaboutbindlp.setMargins(0, 5, 0, 5);
            tvaboutbind.setLayoutParams(tvaboutbindlp);
            tvaboutbind.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tvaboutbind.setMaxLines(128);
            tvaboutbind.setText("Binding your facebook secures your game data, and you can play with the same" +
                    " game data with multiple devices");
            mainrl.addView(tvaboutbind);
            lastcid = tvaboutbind.getId();
        }
        else {
            semail = mZensator.fb_id;
        }
        // Composed after the branch above because semail may have been replaced by fb_id there.
        tvprofile.setText("Your User ID is "+semail+"\n(ZensaTor ID "+mZensator.decodeEncryptedPassword(sgpid)+")");

        final Button btnmore = new Button(this);
        btnmore.setId(4);
        setButtonShape(btnmore, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams btnmorelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnmorelp.setMargins(0, 0, 0, 0);
        btnmorelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnmorelp.addRule(RelativeLayout.BELOW, lastcid);
        btnmore.setLayoutParams(btnmorelp);

        btnmore.setText("More...");
        btnmore.setPadding(0, -20, 0, 0);
        btnmore.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnmore.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnmore.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnmore.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    String s = "http://www.google.com";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(browserIntent);
                }
            }
        });
        // More is shown only when msRedeemSwitch is exactly the string 1. Otherwise it is GONE but
        // still added, so the next button's BELOW rule can anchor on it.
        if(!mZensator.msRedeemSwitch.equals("1"))
            btnmore.setVisibility(View.GONE);
        mainrl.addView(btnmore);
        lastcid = btnmore.getId();

        //Score Button
        final Button btnshowscr = new Button(this);
        btnshowscr.setId(6);
        setButtonShape(btnshowscr, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams btnshowscrlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnshowscrlp.setMargins(0, 0, 0, 0);
        btnshowscrlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnshowscrlp.addRule(RelativeLayout.BELOW, lastcid);
        btnshowscr.setLayoutParams(btnshowscrlp);

        btnshowscr.setText("Show Top Score");
        btnshowscr.setPadding(0, -20, 0, 0);
        btnshowscr.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnshowscr.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnshowscr.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnshowscr.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    // Records PAGE_SCORE as the previous page before asking Zensator for the top
                    // scores; mPageId stays PAGE_PROFILE.
                    mLastPageId = PAGE_SCORE;
                    mZensator.getTopScore();
                }
            }
        });
        // A show_score of 0 hides the score button; any other value leaves it visible.
        if(mZensator.show_score == 0)
            btnshowscr.setVisibility(View.GONE);
        mainrl.addView(btnshowscr);
        lastcid = btnshowscr.getId();

        final Button btnfbfanpage = new Button(this);
        btnfbfanpage.setId(7);
        setButtonShape(btnfbfanpage, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams btnfbfanpagelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnfbfanpagelp.setMargins(0, 0, 0, 0);
        btnfbfanpagelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnfbfanpagelp.addRule(RelativeLayout.BELOW, lastcid);
        btnfbfanpage.setLayoutParams(btnfbfanpagelp);

        btnfbfanpage.setText("Facebook Fan Page");
        btnfbfanpage.setPadding(0, -20, 0, 0);
        btnfbfanpage.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnfbfanpage.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnfbfanpage.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnfbfanpage.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    String s = mZensator.msFbFansPage;
                    if (!(s.startsWith("http://") || s.startsWith("https://")))
                        s = "http://" + s;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(browserIntent);
                }
            }
        });
        mainrl.addView(btnfbfanpage);
        lastcid = btnfbfanpage.getId();

        Button btnsupport = new Button(this);
        btnsupport.setId(8);
        setButtonShape(btnsupport, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams btnsupportlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnsupportlp.setMargins(0, 0, 0, 0);
        btnsupportlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnsupportlp.addRule(RelativeLayout.BELOW, lastcid);
        btnsupport.setLayoutParams(btnsupportlp);

        btnsupport.setText("Support");
        btnsupport.setPadding(0, -20, 0, 0);
        btnsupport.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnsupport.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnsupport.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnsupport.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(PAGE_SUPPORT);
            }
        });
        mainrl.addView(btnsupport);

        Button btnlogout = new Button(this);
        btnlogout.setId(9);
        setButtonShape(btnlogout, 0, 0xFF5A76BC);

        RelativeLayout.LayoutParams btnlogoutlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnlogoutlp.setMargins(0, 0, 0, 0);
        btnlogoutlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Logout anchors on Support's fixed id 8 rather than lastcid, since Support is always
        // shown.
        btnlogoutlp.addRule(RelativeLayout.BELOW, btnsupport.getId());
        btnlogout.setLayoutParams(btnlogoutlp);

        btnlogout.setText("Logout");
        btnlogout.setPadding(0, -20, 0, 0);
        btnlogout.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnlogout.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnlogout.setTextColor(this.getResources().getColor(android.R.color.background_light));
        btnlogout.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    // Logout asks first. Only Yes calls doLogout(true); No, or cancelling with
                    // back, closes the dialog with no action. The Zensator check is repeated
                    // inside Yes because the answer can come later.
                    AlertDialog.Builder altbld = new AlertDialog.Builder(ZensatorActivity.this);
                    altbld.setMessage("Are you sure?").setCancelable(true)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!isZensatorNull())
                                        mZensator.doLogout(true);
                                }
                            });
                    AlertDialog aldlg = altbld.create();
                    aldlg.setIcon(android.R.drawable.stat_notify_error);
                    aldlg.show();
                }
            }
        });
        mainrl.addView(btnlogout);

        ScrollView sv = new ScrollView(this);
        RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(svlp);
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(mainrl);

        mMainLayout.removeAllViews();
        mMainLayout.addView(sv);
    }

    /**
     * Builds the support form: title, help text, email, category spinner, message and Submit,
     * chained by ids 2 to 7. Text from an earlier submit is written back from msSupportUserEmail
     * and msSupportUserMessage. The watchers enable Submit only while both email and message are
     * non-empty.
     */
    public void showSupportPage() {
        mLastPageId = mPageId;
        mPageId = PAGE_SUPPORT;
        final AtomicBoolean betyouremail = new AtomicBoolean(false);
        final AtomicBoolean betyourmsg = new AtomicBoolean(false);

        final int ntrybuttoncolor = 0xFF0277BD;

        RelativeLayout mainrl = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainrllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mainrllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainrl.setLayoutParams(mainrllp);

        final TextView tvsuptitle = new TextView(this);
        final TextView tvsupabout = new TextView(this);
        tvsuptitle.setId(2);
        RelativeLayout.LayoutParams tvsuptitlelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvsuptitlelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvsuptitlelp.setMargins(0, 5, 0, 5);
        tvsuptitle.setLayoutParams(tvsuptitlelp);
        tvsuptitle.setTextAppearance(this, android.R.style.TextAppearance_Large);
        tvsuptitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvsuptitle.setText("SUPPORT");
        mainrl.addView(tvsuptitle);

        tvsupabout.setId(3);
        RelativeLayout.LayoutParams tvsupaboutlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvsupaboutlp.addRule(RelativeLayout.BELOW, tvsuptitle.getId());
        tvsupaboutlp.setMargins(0, 5, 0, 5);
        tvsupabout.setLayoutParams(tvsupaboutlp);
        tvsupabout.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tvsupabout.setTextAppearance(this, android.R.style.TextAppearance_Small);
        tvsupabout.setMaxLines(64);
        tvsupabout.setText("If you had any problem, suggestions, feedback, send us message!");
        mainrl.addView(tvsupabout);

        final Button btnsubmit = new Button(this);
        final EditText etyouremail = new EditText(this);
        etyouremail.setId(4);
        RelativeLayout.LayoutParams etyouremaillp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etyouremaillp.setMargins(0, 5, 0, 5);
        etyouremaillp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        etyouremaillp.addRule(RelativeLayout.BELOW, tvsupabout.getId());
        etyouremail.setLayoutParams(etyouremaillp);
        etyouremail.setHint("your email...");
        etyouremail.setMinLines(1);
        etyouremail.setMaxLines(3);
        etyouremail.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        etyouremail.setTextAppearance(this, android.R.style.TextAppearance_Small);
        mainrl.addView(etyouremail);
        etyouremail.addTextChangedListener(new EditTextWatcher(etyouremail) {
            public void afterTextChanged(Editable s) {
                betyouremail.set(s.length()>0);
                if(betyouremail.get() && betyourmsg.get())
                    btnsubmit.setEnabled(true);
                else
                    btnsubmit.setEnabled(false);
            }
        });
        // setText runs the watcher above just as typing would, so the email flag follows the
        // restored value.
        if(msSupportUserEmail != null)
            etyouremail.setText(msSupportUserEmail);

        final ArrayList<String> spcategoryArray = new ArrayList<String>();
        spcategoryArray.add("General");
        spcategoryArray.add("Billing");
        spcategoryArray.add("Game");
        spcategoryArray.add("Bug");

        Spinner spcategory = new Spinner(this);
        spcategory.setId(5);
        RelativeLayout.LayoutParams spcategorylp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        spcategorylp.setMargins(0, 5, 0, 5);
        spcategorylp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        spcategorylp.addRule(RelativeLayout.BELOW, etyouremail.getId());
        spcategory.setLayoutParams(spcategorylp);
        final ArrayAdapter<String> spcategoryArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spcategoryArray);
        spcategoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spcategory.setAdapter(spcategoryArrayAdapter);
        // The category spinner writes into msSpinnerSelected, the same field the login spinner
        // uses. Its initial selection stores General once laid out, so a submit without a choice
        // still sends a category.
        spcategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                TextView tv = (TextView) arg0.getChildAt(0);
                tv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                tv.setTextAppearance(ZensatorActivity.this, android.R.style.TextAppearance_Small);
                String s = tv.getText().toString();
                msSpinnerSelected = s;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mainrl.addView(spcategory);
        final EditText etyourmsg = new EditText(this);
        etyourmsg.setId(6);
        RelativeLayout.LayoutParams etyourmsglp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etyourmsglp.setMargins(0, 5, 0, 5);
        etyourmsglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        etyourmsglp.addRule(RelativeLayout.BELOW, spcategory.getId());
        etyourmsg.setLayoutParams(etyourmsglp);
        etyourmsg.setMinLines(3);
        etyourmsg.setMaxLines(3);
        etyourmsg.setHint("your message...");
        etyourmsg.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        etyourmsg.setTextAppearance(this, android.R.style.TextAppearance_Small);
        etyourmsg.setGravity(Gravity.NO_GRAVITY);
        mainrl.addView(etyourmsg);
        etyourmsg.addTextChangedListener(new EditTextWatcher(etyourmsg) {
            public void afterTextChanged(Editable s) {
                betyourmsg.set(s.length()>0);
                if(betyouremail.get() && betyourmsg.get())
                    btnsubmit.setEnabled(true);
                else
                    btnsubmit.setEnabled(false);
            }
        });
        if(msSupportUserMessage != null)
            etyourmsg.setText(msSupportUserMessage);

        btnsubmit.setId(7);
        setButtonShape(btnsubmit, 0, ntrybuttoncolor);

        RelativeLayout.LayoutParams btnsubmitlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnsubmitlp.setMargins(0, 15, 0, 5);
        btnsubmitlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnsubmitlp.addRule(RelativeLayout.BELOW, etyourmsg.getId());
        btnsubmit.setLayoutParams(btnsubmitlp);

        btnsubmit.setText("Submit");
        btnsubmit.setPadding(0, -20, 0, 0);
        btnsubmit.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        btnsubmit.setTextAppearance(this, android.R.style.TextAppearance_Small);
        btnsubmit.setTextColor(this.getResources().getColor(android.R.color.background_light));

        final EditText fetyouremail = etyouremail, fetyourmsg = etyourmsg;
        btnsubmit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isZensatorNull()) {
                    String scategory = msSpinnerSelected;
                    String semail = "", smsg = "";
                    if(fetyouremail != null)
                        semail = fetyouremail.getText().toString();
                    if(fetyourmsg != null)
                        smsg = fetyourmsg.getText().toString();
                    dp(String.format("email: %s, category: %s, message: %s",
                            semail,
                            scategory,
                            smsg));

                    // Same @ and dot test as the other forms. On success, the typed text is saved
                    // so that a rebuilt support page shows it again.
                    if (fetyouremail!=null && !(semail.indexOf("@") != -1 && semail.indexOf(".") != -1)) {
                        dp("Email is not in correct format");
                        doShakeAnim(fetyouremail);
                        Toast.makeText(ZensatorActivity.this, "Email is not in correct format!",
                                Toast.LENGTH_LONG).show();
                    } else {
                        msSupportUserEmail = semail;
                        msSupportUserMessage = smsg;
                        dp("uploading user message");
                        // showLoading records support as the previous page, so back during the
                        // post returns to the form with the saved text.
                        showLoading();

                        try {
                            // Support payload: email, category, message, plus the user and product
                            // ids from Zensator. It is posted to msSupportURL, and
                            // "onReturnSupportSubmit" names the handler for the reply.
                            JSONObject jobj = new JSONObject();
                            jobj.put("email", semail);
                            jobj.put("category", scategory);
                            jobj.put("message", smsg);
                            jobj.put("user_id", mZensator.msUserId);
                            jobj.put("product_id", mZensator.msProductId);
                            dp("support submit json: "+jobj.toString());
                            // PostTask is an inner class of Zensator, so it is created on
                            // mZensator.
                            Zensator.PostTask postTask = mZensator.new PostTask();
                            postTask.execute(mZensator.msSupportURL, jobj.toString(), "onReturnSupportSubmit");
                        }
                        catch(Exception e) {
                            // An exception while building or starting the post, such as a
                            // JSONException from put, is shown to the user with its text, and the
                            // Submit button is shaken.
                            String se = e.toString();
                            dp("submitting exception: "+se);
                            doShakeAnim(btnsubmit);
                            Toast.makeText(ZensatorActivity.this, "Submitting failed. Reason: "+se,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        btnsubmit.setEnabled(false);
        mainrl.addView(btnsubmit);

        ScrollView sv = new ScrollView(this);
        RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(svlp);
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(mainrl);

        mMainLayout.removeAllViews();
        mMainLayout.addView(sv);
    }

    /**
     * View.setBackground exists from API 16; older versions get the deprecated
     * setBackgroundDrawable, which sets the same drawable.
     */
    private void setBkgndCompat(View v, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(background);
        } else {
            v.setBackgroundDrawable(background);
        }
    }

    /**
     * Takes Object so one helper styles radio buttons, check boxes and plain or image buttons.
     * RadioButton and CheckBox are Button subclasses, so they must be tested before the Button
     * branch, or they would get the painted shape. ntype and ncolor matter only for that last
     * branch.
     */
    private void setButtonShape(Object obj, int ntype, int ncolor) {
        StateListDrawable btnsld = new StateListDrawable();

        if(obj instanceof RadioButton) {
            btnsld.addState(new int[]{android.R.attr.state_checked},
                    this.getResources().getDrawable(android.R.drawable.presence_online));
            btnsld.addState(new int[]{-android.R.attr.state_checked},
                    this.getResources().getDrawable(android.R.drawable.presence_invisible));
            RadioButton rb = (RadioButton) obj;
            rb.setButtonDrawable(btnsld);
            rb.setPadding(30,-5,0,0);
        }
        else if(obj instanceof CheckBox) {
            btnsld.addState(new int[]{android.R.attr.state_checked},
                    this.getResources().getDrawable(android.R.drawable.checkbox_on_background));
            btnsld.addState(new int[]{-android.R.attr.state_checked},
                    this.getResources().getDrawable(android.R.drawable.checkbox_off_background));
            CheckBox cb = (CheckBox) obj;
            cb.setButtonDrawable(btnsld);
            cb.setPadding(30,-5,0,0);
        }
        else {
            // Three RDrawables with radius 8. Up and down use the requested color and type; off
            // uses light gray with the same type, so a disabled split button keeps its outline.
            RDrawable btnupshape = new RDrawable(ncolor, ntype, 8);
            RDrawable btndownshape = new RDrawable(ncolor, ntype, 8);
            RDrawable btnoffshape = new RDrawable(0xFFE0E0E0, ntype, 8);

            if (obj instanceof Button || obj instanceof ImageButton) {
                // StateListDrawable picks the first entry whose states are all present. So pressed
                // is tested before focused and enabled, and a disabled button falls through to the
                // gray last entry. The up and down shapes share one color.
                btnsld.addState(new int[]{android.R.attr.stateNotNeeded}, btndownshape);
                btnsld.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                        btndownshape);
                btnsld.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                        btnupshape);
                btnsld.addState(new int[]{android.R.attr.state_enabled}, btnupshape);
                btnsld.addState(new int[]{-android.R.attr.state_enabled}, btnoffshape);

                if (obj instanceof Button) {
                    Button b = (Button) obj;
                    b.setTextColor(Color.WHITE);
                    b.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                    setBkgndCompat(b, btnsld);
                } else if (obj instanceof ImageButton) {
                    ImageButton ib = (ImageButton) obj;
                    setBkgndCompat(ib, btnsld);
                }
            }
        }
    }

    /**
     * Returns true when there is no Zensator instance, and tells the user with a toast as a side
     * effect.
     */
    private boolean isZensatorNull() {
        boolean bret = false;
        if(mZensator == null) {
            String sm = "Cannot continue. mZensator is null!";
            Toast.makeText(this, sm, Toast.LENGTH_LONG).show();
            dp(sm);
            bret = true;
        }

        return bret;
    }
    private View getViewList(Context context) {
        // Fills the linearLayout field with one TextView (id 10). It is not added to mMainLayout
        // here.
        linearLayout = new LinearLayout(context);
        AbsListView.LayoutParams llp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(llp);
        linearLayout.setId(1);

        TextView tvmsg = new TextView(context);
        RelativeLayout.LayoutParams tvmsglp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvmsglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvmsg.setLayoutParams(tvmsglp);
        tvmsg.setId(10);
        tvmsg.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        linearLayout.addView(tvmsg);

        return linearLayout;
    }

    /**
     * Paints a button background in one color with nRadius corners, across the full width but only
     * part of the height. getOpacity reports translucent because the corners and the strips above
     * and below the shape stay clear.
     */
    public class RDrawable extends Drawable {
        private int nType = 0, nRadius = 0;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public RDrawable(int color, int type, int radius) {
            nType = type;
            nRadius = radius;

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            int btnwidth = getBounds().width();
            int btnheight = getBounds().height();
            // The shape spans 5% to 80% of the bounds' height. For bounds of 200 by 100, dh is 10,
            // htop 5 and btnheight 80, so the fill runs from y 5 to y 80 and leaves 20 px clear
            // below.
            int dh = (int) (btnheight * 0.1f), htop = dh / 2;
            btnheight = (int) (btnheight * 0.8f);

            // type 1: rounded left half, type 2: rounded right half, otherwise fully rounded
            switch (nType) {
                // Type 1 rounds the left half and adds a square rectangle that starts nRadius left
                // of the middle, covering the rounded part's right corners. With width 200 and
                // radius 8 the rounded part spans x 0 to 100 and the square x 92 to 200, so only
                // the left corners stay round. Type 2 mirrors this for the right half.
                case 1:
                    canvas.drawRoundRect(new RectF(0, htop, btnwidth / 2, btnheight), nRadius, nRadius, paint);
                    canvas.drawRect(new RectF((btnwidth / 2) - nRadius, htop, btnwidth, btnheight), paint);
                    break;

                case 2:
                    canvas.drawRect(new RectF(0, htop, btnwidth / 2, btnheight), paint);
                    canvas.drawRoundRect(new RectF((btnwidth / 2) - nRadius, htop, btnwidth, btnheight), nRadius, nRadius, paint);
                    break;

                default:
                    canvas.drawRoundRect(new RectF(0, htop, btnwidth, btnheight), nRadius, nRadius, paint);
                    break;
            }

            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(canvas, "alpha", 0.5f, 1.0f)
                    .setDuration(2000l));
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Process-wide crash handler installed from onCreate. It is static, so it keeps no activity.
     */
    private static class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultUEH;


        TopExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Logs only when not in production, through dp. Every stack frame is logged, then the
            // saved default handler gets the crash, and the process exits if that handler returns.
            dp("forceCloseReason: "+e.toString());

            StackTraceElement[] stackTrace = e.getStackTrace();
            // Each frame becomes its own log line with method, class, line number and file name,
            // so the whole trace reaches the log frame by frame.
            for (StackTraceElement elem : stackTrace) {
                String em = "Exception thrown from " + elem.getMethodName() + " in class "
                        + elem.getClassName() + " [on line number "
                        + elem.getLineNumber() + " of file " + elem.getFileName() + "]";
                dp(em);
            }

            // With no earlier default handler, the crash goes straight to System.exit.
            if (defaultUEH != null)
                defaultUEH.uncaughtException(t, e);
            System.exit(666);
        }
    }
}
