// Stand-in for the analytics service's StatService (not rebuilt): the calls are accepted and
// nothing is collected or sent.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void setDebugOn(boolean debugOn) {
    }

    public static void autoTrace(Context context, boolean autoTrace, boolean webView) {
    }
}
