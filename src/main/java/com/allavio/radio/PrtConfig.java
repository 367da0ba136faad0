/*
 * Compile-time server, stream and messaging settings; Prt copies three of them into static fields
 * at startup.
 */
package com.allavio.radio;

import java.util.concurrent.TimeUnit;

public class PrtConfig {
    public static final String SERVER_URL = "http://radio.example/api";
    public static final String STREAM_URL = "http://radio.example/live/OnAir997";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final long EXPIRE_TIME = TimeUnit.MINUTES.toMillis(10); // 10 MINUTES
}
