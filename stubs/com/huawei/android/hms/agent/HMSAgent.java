// Stand-in for the Huawei push agent (the push service is not rebuilt): there is no push service on this
// machine, so connecting and asking for a token report that it is missing. Pass-through messages reach
// the app's receiver as broadcasts.
package com.huawei.android.hms.agent;

import android.app.Activity;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {
    public static final int NO_PUSH_SERVICE = -1000;

    public static void connect(Activity activity, ConnectHandler callback) {
        callback.onConnect(NO_PUSH_SERVICE);
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            handler.onResult(NO_PUSH_SERVICE);
        }
    }
}
