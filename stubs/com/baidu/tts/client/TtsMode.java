// Stand-in for the Baidu speech SDK's TtsMode (the SDK is not served): the engine modes the app picks.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, MIX
}
