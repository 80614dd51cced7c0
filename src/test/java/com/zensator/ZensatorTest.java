/*
 * Robolectric tests that drive Zensator's login, register, Facebook, profile, ranking and support
 * pages against one account server process started for the whole class. Each test gets a new host
 * activity and a Zensator whose callback records each report as "status userId", e.g. "0 " plus
 * the id after a login. A test starts a flow, builds the ZensatorActivity the host was asked to
 * start, and acts on it only by visible text or hint through ZensatorRun. The server keeps
 * accounts between tests, so each new account gets a fresh email from a static counter, and setup
 * work such as registering goes by direct HTTP calls.
 */
package com.zensator;

import static com.zensator.ZensatorRun.find;
import static com.zensator.ZensatorRun.idleUntil;
import static com.zensator.ZensatorRun.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZensatorTest {
    /**
     * Every server process started, including the one the retry test starts on its own port, so
     * all are destroyed after the class.
     */
    private static final List<Process> servers = new ArrayList<>();
    private static String url;
    /**
     * Shared by all tests of the class, so each email() call numbers a new address the server has
     * not seen.
     */
    private static int accounts = 0;

    private Activity host;
    private Zensator z;
    private ZensatorActivity za;
    /**
     * Filled by the Zensator callback; JUnit makes a new test object per test, so it starts empty
     * each time.
     */
    private final List<String> reports = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        url = ZensatorRun.startServer(servers, ZensatorRun.port());
    }

    @AfterClass
    public static void stopServers() {
        servers.forEach(Process::destroy);
    }

    @Before
    public void createZensator() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback keeps only the status and user id, so tests compare reports such as "16
        // null".
        z = new Zensator(host, "test-product", url, (status, message, userId) -> reports.add(status + " " + userId));
    }

    /** A fresh email for each account a test makes, since the server stand-in is shared. */
    private static String email() {
        return "user" + (++accounts) + "@zensator.test";
    }

    static JSONObject post(String path, JSONObject json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        // Asking for output makes HttpURLConnection send a POST with the JSON as its body.
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.toString().getBytes("UTF-8"));
        }
        // Reads the whole reply as JSON; an HTTP error status makes getInputStream throw, which
        // fails the calling test.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** An account made on the server, as another device would have made it: its user id. */
    private String registered(String email, String password) throws Exception {
        // The password is sent in the form z.getEncryptedPassword gives, not as typed; the reply's
        // user_id is returned.
        return post("/register", new JSONObject().put("email", email)
                .put("password", z.getEncryptedPassword(password))).getString("user_id");
    }

    private void openLogin() throws Exception {
        z.login();
        za = ZensatorRun.open(host);
        // Waits until the login fields, with their Register button, have replaced the first page.
        idleUntil(() -> find(za, "Register") != null);
    }

    private void click(String text) throws Exception {
        TextView view = find(za, text);
        // Fails with the page's texts in the message when the view is missing or disabled.
        assertTrue(text + " on " + page(za), view != null && view.isEnabled());
        view.performClick();
        // An always-true condition just runs the 1.5 s settling step, so work the click posted
        // gets to run.
        idleUntil(() -> true);
    }

    private void type(String hint, String text) {
        TextView view = find(za, hint);
        // Sets the text directly, with no focus or key events; a hint that matches no view gives a
        // NullPointerException here.
        view.setText(text);
    }

    private void loginWithFields(String email, String password) throws Exception {
        type("Email...", email);
        type("Password...", password);
        click("Login");
    }

    private void waitForReport() throws Exception {
        idleUntil(() -> !reports.isEmpty());
    }

    /** Logs in with a new account, and is left with the login activity closed. */
    private String loggedIn() throws Exception {
        String email = email();
        // The password is derived from the email, so each account's is distinct and known to the
        // test.
        String id = registered(email, "pw-" + email);
        openLogin();
        loginWithFields(email, "pw-" + email);
        waitForReport();
        // Clears the login's report so a test sees only reports its own later steps cause.
        reports.clear();
        return id;
    }

    private void answerFacebook(String profile) throws Exception {
        // Takes the Intent the activity started for a result and answers it with RESULT_OK and the
        // given profile JSON, as a Facebook login would.
        Intent request = shadowOf(za).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());
        shadowOf(za).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_PROFILE, profile));
    }

    private void openProfile() throws Exception {
        // After a login the host's assistive button is visible; clicking it starts the activity,
        // which is awaited until Logout shows.
        z.mAssistiveButton.performClick();
        za = ZensatorRun.open(host);
        idleUntil(() -> find(za, "Logout") != null);
    }

    @Test
    public void loginOpensTheLoadingPageThenTheLoginFields() throws Exception {
        z.login();
        // the settings' reply may come before the activity has resumed: it must still show
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        za = ZensatorRun.open(host);
        assertTrue(za.getIntent().getBooleanExtra("blogin", false));
        idleUntil(() -> find(za, "Login") != null);
        // Order is depth-first layout order; empty fields show as their bracketed hints.
        assertEquals(List.of("[Email...]", "[Password...]", "Login", "Facebook", "Register"), page(za));
        assertEquals("1", z.msRedeemSwitch);
    }

    @Test
    public void aCrashOnAnyThreadStillReachesTheHandlerThatWasThereBefore() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // like the platform's handler, it ends the process and does not return
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { seen.add(e); throw new Error("process ends"); });
        try {
            // Two login activities are opened on the same host before the crash.
            openLogin();
            openLogin();
            // The handler throws, and the JVM ignores an exception thrown from an
            // uncaught-exception handler, so the thread ends and join returns.
            Thread crash = new Thread(() -> { throw new IllegalStateException("crash on a worker"); });
            crash.start();
            crash.join();
            // Exactly one call: the crash reached the handler set above once, not once per
            // activity.
            assertEquals(1, seen.size());
            assertEquals("crash on a worker", seen.get(0).getMessage());
            // a second activity does not chain a second handler that holds it
            assertEquals(1, ShadowLog.getLogsForTag("JimBas").stream()
                    .filter(l -> l.msg.contains("forceCloseReason")).count());
        } finally {
            // Restores the handler for the other tests even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void emailLoginReportsTheUserClosesAndShowsTheAssistiveButton() throws Exception {
        String email = email();
        String id = registered(email, "secret-1");
        openLogin();
        loginWithFields(email, "secret-1");
        waitForReport();

        assertEquals(List.of("0 " + id), reports);
        // A successful login reports status 0 with the server's user id and finishes the activity.
        assertTrue(za.isFinishing());
        assertEquals(View.VISIBLE, z.mAssistiveButton.getVisibility());
        // loadLoginPref()[0] holds the stored emails as a JSON array string.
        assertEquals("[\"" + email + "\"]", z.loadLoginPref()[0]);
    }

    @Test
    public void wrongPasswordShowsTheBannerAndMalformedEmailTheToast() throws Exception {
        String email = email();
        registered(email, "secret-2");
        openLogin();
        // A malformed address only raises a toast; the next try uses the real account with a wrong
        // password.
        loginWithFields("nobody", "secret-2");
        assertEquals("Email is not in correct format!", ShadowToast.getTextOfLatestToast());

        loginWithFields(email, "wrong");
        // A wrong password leaves the activity open with a banner and return status 6, and makes
        // no report.
        idleUntil(() -> find(za, "Wrong email or password.") != null);
        assertEquals(6, z.mnReturnStatus);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void storedAccountsLogInFromTheSpinner() throws Exception {
        String id = loggedIn();
        openLogin();
        // View id 3 is the saved-account spinner; after one login it lists that account plus
        // "Other Account" at position 1.
        Spinner spinner = (Spinner) za.findViewById(3);
        assertEquals(2, spinner.getCount());
        assertEquals("Other Account", spinner.getItemAtPosition(1));
        // With the saved account selected, Login works without typing anything.
        click("Login");
        waitForReport();
        assertEquals(List.of("0 " + id), reports);

        openLogin();
        spinner = (Spinner) za.findViewById(3);
        // Choosing "Other Account" shows the email fields, with Back where Facebook was.
        spinner.setSelection(1);
        idleUntil(() -> find(za, "Back") != null);
        assertEquals(List.of("[Email...]", "[Password...]", "Login", "Back", "Register"), page(za));
    }

    @Test
    public void registerCreatesTheAccountAndChecksItsFields() throws Exception {
        openLogin();
        click("Register");
        String email = email();
        type("Email", email);
        // A phone number with a letter is refused whole, so the field stays empty.
        type("E.g. 8123456789", "81x23");
        assertEquals("", find(za, "E.g. 8123456789").getText().toString());
        type("E.g. 8123456789", "8123");
        type("Password", "pw-1");
        type("Password Again", "pw-2");
        // Different passwords stop registering with a toast; the second try changes only the
        // repeat field.
        click("Register");
        assertEquals("Password mismatch!", ShadowToast.getTextOfLatestToast());

        type("Password Again", "pw-1");
        click("Register");
        waitForReport();
        assertTrue(reports.get(0).startsWith("0 "));

        // After doLogout(false), registering the same email again gives a banner naming it and
        // return status 8.
        z.doLogout(false);
        openLogin();
        click("Register");
        type("Email", email);
        type("Password", "pw-3");
        type("Password Again", "pw-3");
        click("Register");
        idleUntil(() -> find(za, "The email " + email + " is already registered.") != null);
        assertEquals(8, z.mnReturnStatus);
    }

    @Test
    public void facebookLoginGoesThroughTheGraphAndIsStored() throws Exception {
        openLogin();
        click("Facebook");
        // Only some profile fields are kept: the stored profile below has the name but not the
        // hometown.
        answerFacebook("{\"id\":\"fb-77\",\"name\":\"Ann Fb\",\"email\":\"ann@fb.test\",\"hometown\":\"Bandung\"}");
        waitForReport();
        assertTrue(reports.get(0).startsWith("0 "));
        assertEquals("fb-77", z.fb_id);

        // pref[0] marks a Facebook account, and pref[1] holds at index "0" the profile in the form
        // decodeEncryptedPassword reads.
        String[] pref = z.loadLoginPref();
        assertEquals("[\"Facebook_Enabled\"]", pref[0]);
        JSONObject me = new JSONObject(z.decodeEncryptedPassword(z.getStringFromJsonArray(pref[1], "0")));
        assertEquals("Ann Fb", me.getString("name"));
        assertTrue(!me.has("hometown"));

        openLogin();
        // The saved Facebook account is listed as "fb: " plus its name.
        assertEquals("fb: Ann Fb", ((Spinner) za.findViewById(3)).getItemAtPosition(0));
        reports.clear();
        // Logging in again from the saved entry needs no second Facebook answer, yet sets fb_id
        // again.
        click("Login");
        waitForReport();
        assertEquals("fb-77", z.fb_id);
    }

    @Test
    public void profileBindsFacebookOpensLinksAndLogsOut() throws Exception {
        String id = loggedIn();
        openProfile();
        // The stored account name, without JSON brackets and quotes, and the server's id are shown
        // on two lines.
        assertTrue(page(za).contains("Your User ID is " + z.loadLoginPref()[0].replaceAll("[\\[\\]\"]", "")
                + "\n(ZensaTor ID " + id + ")"));

        click("More...");
        // Each link starts an activity whose data is the link's address.
        assertEquals("http://www.google.com", shadowOf(za).getNextStartedActivity().getDataString());
        click("Facebook Fan Page");
        assertEquals("http://www.facebook.com/zensator", shadowOf(za).getNextStartedActivity().getDataString());

        click("Bind Facebook");
        answerFacebook("{\"id\":\"fb-88\",\"name\":\"Bo Fb\"}");
        // Binding replaces the shown user id with the Facebook id, keeps the server id, hides the
        // bind button and makes no report.
        idleUntil(() -> find(za, "Your User ID is fb-88\n(ZensaTor ID " + id + ")") != null);
        assertNull(find(za, "Bind Facebook"));
        assertTrue(reports.isEmpty());

        click("Logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        // Only the positive button of the confirmation dialog logs out: the login page returns and
        // msUserId is cleared.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> find(za, "Register") != null);
        assertNull(z.msUserId);
    }

    @Test
    public void backOrClosingWithoutAUserReportsCancelOnce() throws Exception {
        z.login();
        ActivityController<ZensatorActivity> controller =
                Robolectric.buildActivity(ZensatorActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        za = controller.get();
        idleUntil(() -> find(za, "Register") != null);
        // Destroying the activity before any login reports status 16 with a null user id, once,
        // and shows a toast.
        controller.pause().stop().destroy();
        idleUntil(() -> !reports.isEmpty());
        assertEquals(List.of("16 null"), reports);
        assertEquals("Zensator Login User Canceled!", ShadowToast.getTextOfLatestToast());

        reports.clear();
        String id = loggedIn();
        openProfile();
        // Both halves of the back key are sent; from the profile page it reports 16 with the
        // logged-in id and finishes.
        za.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        za.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> true);
        assertEquals(List.of("16 " + id), reports);
        assertTrue(za.isFinishing());
    }

    @Test
    public void retryResendsTheRequestThatCouldNotReachTheServer() throws Exception {
        // Nothing listens on this new port yet, so the first request fails and the page offers
        // Retry.
        int port = ZensatorRun.port();
        z = new Zensator(host, "test-product", "http://127.0.0.1:" + port, (s, m, u) -> reports.add(s + " " + u));
        z.login();
        za = ZensatorRun.open(host);
        idleUntil(() -> find(za, "Retry") != null);

        // Starting a server on the same port lets Retry's request get through, and the login
        // fields appear.
        ZensatorRun.startServer(servers, port);
        click("Retry");
        idleUntil(() -> find(za, "Register") != null);
        assertEquals(List.of("[Email...]", "[Password...]", "Login", "Facebook", "Register"), page(za));
    }

    @Test
    public void topScoreShowsTheRankingAndTheAdAndBackRestoresTheButton() throws Exception {
        String other = email();
        // The other account's 90 outranks this account's 40, so it is row 1 and this account row
        // 2.
        post("/score", new JSONObject().put("user_id", registered(other, "pw")).put("score", 90));
        String id = loggedIn();
        // The ranking shows the stored login name without JSON brackets and quotes.
        String mine = z.loadLoginPref()[0].replaceAll("[\\[\\]\"]", "");
        post("/score", new JSONObject().put("user_id", id).put("score", 40));
        openProfile();
        click("Show Top Score");
        idleUntil(() -> find(za, "Your score : 40") != null);

        List<String> shown = page(za);
        // Entries 4 to 7 are the two ranking rows, each a name followed by a score.
        assertEquals(List.of("1. " + other, "90", "2. " + mine, "40"), shown.subList(4, 8));
        TextView myRow = find(za, "2. " + mine);
        // Only the user's own row gets the colour and bold type; the other row stays normal.
        assertEquals(0xFFF7941E, myRow.getCurrentTextColor());
        assertEquals(Typeface.BOLD, myRow.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, find(za, "1. " + other).getTypeface().getStyle());
        // the ad view follows the two rows, whose names have ids 5 and 6
        WebView ad = (WebView) za.findViewById(7);
        // The ad page is loaded from the server's /ad path.
        assertEquals(url + "/ad", shadowOf(ad).getLastLoadedUrl());

        // Back from the ranking closes the activity and shows the host's assistive button again.
        za.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(za.isFinishing());
        assertEquals(View.VISIBLE, z.mAssistiveButton.getVisibility());
    }

    @Test
    public void supportPostsTheMessageAndARefusedOneRefillsTheForm() throws Exception {
        loggedIn();
        openProfile();
        click("Support");
        type("your email...", "nobody");
        // Submit stays disabled until a message is typed.
        assertTrue(!find(za, "Submit").isEnabled());
        type("your message...", "The game stops at level 3.");
        click("Submit");
        assertEquals("Email is not in correct format!", ShadowToast.getTextOfLatestToast());

        type("your email...", "me.x@example");
        // A well-formed address the server refuses gives its reason as a toast and brings the form
        // back with both fields as typed.
        click("Submit");
        idleUntil(() -> find(za, "Submit") != null);
        assertEquals("Please give a valid email address, so that we can answer you.", ShadowToast.getTextOfLatestToast());
        assertEquals("me.x@example", find(za, "your email...").getText().toString());
        assertEquals("The game stops at level 3.", find(za, "your message...").getText().toString());

        type("your email...", "me@example.test");
        // An accepted message returns to the profile page with a thank-you toast.
        click("Submit");
        idleUntil(() -> find(za, "Logout") != null);
        assertEquals("Thank you! Your message was sent to our support team.", ShadowToast.getTextOfLatestToast());

        click("Support");
        // Back from the support form returns to the profile page instead of closing.
        za.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> find(za, "Logout") != null);
    }
}
