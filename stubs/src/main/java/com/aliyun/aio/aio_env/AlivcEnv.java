// Stand-in for the RTC engine's environment singleton. Lives in stubs/, is not part of the SDK.
package com.aliyun.aio.aio_env;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the options it is given in a map so they can be read back. */
public class AlivcEnv {
    private static final AlivcEnv INSTANCE = new AlivcEnv();

    private final Map<String, String> options = new ConcurrentHashMap<>();

    private AlivcEnv() {
    }

    public static AlivcEnv getInstance() {
        return INSTANCE;
    }

    /** Stores value under key; a null value removes the key. A null key is ignored. */
    public void setOption(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    /** Returns the value last set for key, or null. */
    public String getOption(String key) {
        return key == null ? null : options.get(key);
    }
}
