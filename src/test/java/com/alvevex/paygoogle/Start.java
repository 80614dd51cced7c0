/*
 * Launches game on Robolectric with its log streamed to standard output, then runs the Zensator
 * login example against a server that ZensatorRun starts, and prints the page that
 * ZensatorActivity shows. The server processes are kept in servers so that the After method
 * destroys them, even when the test fails.
 */
package com.alvevex.paygoogle;

import com.zensator.Zensator;
import com.zensator.ZensatorActivity;
import com.zensator.ZensatorRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on Robolectric (the Android host here), run by the README's start command:
 * launches game as the launcher does, printing what it logs, then the Zensator example.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<Process> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(Process::destroy);
    }

    @Test
    public void start() throws Exception {
        // Log streaming stays on only for the launch and the login, and is turned off before the
        // last print.
        ShadowLog.stream = System.out;
        System.out.println("== game: launched as the launcher does ==");
        game g = GameTest.launch().get();

        System.out.println("== Zensator example: the game creates Zensator and calls login() ==");
        String url = ZensatorRun.startServer(servers, ZensatorRun.port());
        Zensator zensator = new Zensator(g, "demo-product", url, new Zensator.OnReturnListener() {
            public void onReturn(int status, String message, String userId) {
                System.out.println("game listener: status " + status + " " + message + " user " + userId);
            }
        });
        zensator.login();
        ZensatorActivity page = ZensatorRun.open(g);
        // Waits until the page shows a "Login" element, which needs the /init reply to arrive and
        // be delivered.
        ZensatorRun.idleUntil(() -> ZensatorRun.find(page, "Login") != null);
        ShadowLog.stream = null;
        System.out.println("== ZensatorActivity shows: " + ZensatorRun.page(page) + " ==");
    }
}
