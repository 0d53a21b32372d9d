// Stand-in for the Huawei push agent's token callback (the push service is not rebuilt).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
