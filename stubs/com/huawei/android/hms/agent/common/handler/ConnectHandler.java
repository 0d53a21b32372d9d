// Stand-in for the Huawei push agent's connect callback (the push service is not rebuilt).
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
