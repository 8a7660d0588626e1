// Stand-in for the RTC engine's auth info. Lives in stubs/, is not part of the SDK.
package com.alivc.rtc;

/** Channel credentials. toString leaves the token out. */
public class AliRtcAuthInfo {
    public String appId;
    public String channelId;
    public String userId;
    public String token;
    public long timestamp;
    public String nonce;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    @Override
    public String toString() {
        return "AliRtcAuthInfo{appId=" + appId + ", channelId=" + channelId + ", userId=" + userId
                + ", timestamp=" + timestamp + ", nonce=" + nonce + "}";
    }
}
