/* Stand-in for the cocos2d-x engine's activity (engine: not rebuilt). It is a plain Activity that
 * keeps itself as the engine's context; the engine's GL view and renderer are not made. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
