package com.alvevex.paygoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    static final byte[] CERT = {0x30, 0x01, 0x02, 0x03};

    /** Launches game as the launcher does, on a package signed as a device would have it. */
    static game launch() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.alvevex.paygoogle");
        info.signatures = new Signature[]{new Signature(CERT)};
        game g = Robolectric.buildActivity(game.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return g;
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startOpensFullScreenAndSetsUpAccountsAndBilling() throws Exception {
        game g = launch();

        int flags = g.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(g.mCallbackManager != null);
        assertTrue(logged("TalkingData", "type ANONYMOUS"));
        assertTrue(logged(game.TAG1, "Setup successful. Querying inventory."));
        assertTrue(logged(game.TAG1, "Query inventory was successful."));
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(CERT), Base64.DEFAULT);
        assertTrue(logged("KeyHash:", hash));
    }
}
