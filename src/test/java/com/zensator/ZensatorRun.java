/*
 * Support code for the Robolectric tests. It runs the account server as a separate JVM process and
 * waits until its port accepts connections. It builds the ZensatorActivity from the Intent a host
 * activity recorded as started, and runs the main looper until a condition holds. The text helpers
 * walk the window's view tree depth first, skipping what is not visible, so a test can read a page
 * as strings and pick a view by what it shows. The server must be up before code under test uses
 * its URL, and open works only after that code has asked the host to start the activity.
 */
package com.zensator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the account server stand-in and reads and taps ZensatorActivity's pages. */
public class ZensatorRun {

    /** The loopback port for the server stand-in: -Dzensator.port, else a free one. */
    public static int port() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server process can bind it.
        int port = Integer.getInteger("zensator.port", 0);
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        return port;
    }

    /** Starts stubs/server on the loopback port with the given settings: its URL. */
    public static String startServer(List<Process> started, int port, String... settings) throws Exception {
        // The server is a single source file run by the same Java installation that runs the
        // tests, with the port as its first argument and the settings after it.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ZensatorServer.java", String.valueOf(port)));
        cmd.addAll(List.of(settings));
        // The process goes into started so the caller can destroy it, and its merged output is
        // appended to the log file.
        started.add(new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/zensator-server.log"))).start());
        // Tries up to 300 times with a 50 ms sleep after each refused connection, about 15 seconds
        // in all, and returns on the first connection that succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("server stand-in did not start");
    }

    /** Opens the ZensatorActivity that the host was asked to start. */
    public static ZensatorActivity open(Activity host) {
        // Takes the next Intent the host was asked to start and consumes it, so each call needs a
        // new start; setup() runs the activity through create, start and resume.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ZensatorActivity.class, intent).setup().get();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The 15 second limit is wall-clock time; each round advances the looper's clock by 100 ms
        // and sleeps 10 ms of real time so worker threads can deliver replies.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // After the condition holds, another 1.5 s of looper time lets delayed posts run, so a
        // condition that is always true gives just this settling step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The texts (or, when empty, the hints) of the visible text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE also hides its whole subtree, since its children are never
        // walked.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty EditText gives its hint in brackets, e.g. "[Email...]"; an empty plain
            // TextView gives "".
            out.add(tv.getText().length() == 0 && tv instanceof EditText ? "[" + tv.getHint() + "]" : tv.getText().toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    public static List<String> page(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The visible text view whose text or hint is the given one, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends TextView> T find(View view, String text) {
        // Same walk as texts: hidden views never match, and the first match in depth-first order
        // wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Matching the hint finds an EditText by its hint even after text was typed into it;
            // the cast to T is unchecked, so a wrong subtype fails at the caller's assignment.
            if (tv.getText().toString().equals(text) || (tv.getHint() != null && tv.getHint().toString().equals(text)))
                return (T) tv;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static <T extends TextView> T find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }
}
