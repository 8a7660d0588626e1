package com.velriria.multimodal_dialog;

import android.os.CountDownTimer;

/**
 * The 1000 ms tick interval has no effect because onTick does nothing. Only expiry matters.
 */
public final class SpeechTimeoutTimer extends CountDownTimer {
    public final  MultiModalDialog owner ;
    public SpeechTimeoutTimer(TimeoutTimerTask owner,long ms){
        super(ms, 1000);
        this.owner = owner.dialog;
    }
    @Override
    public void onTick(long l) {
    }

    @Override
    public void onFinish() {
        // Reports the configured dialogTimeout, not the time that actually elapsed.
        owner.callback.onSpeechTimeout(owner.dialogTimeout);
    }

}
