/*
 * Counts down the dialog idle timeout in one-second ticks with no per-tick work, then reports the
 * owner's current dialogTimeout through onSpeechTimeout.
 */
package com.velriria.multimodal_dialog;

import android.os.CountDownTimer;

public final class SpeechTimeoutTimer extends CountDownTimer {
    public final  MultiModalDialog owner ;
    public SpeechTimeoutTimer(TimeoutTimerTask task,long ms){
        super(ms, 1000);
        this.owner = task.dialog;
    }
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        owner.callback.onSpeechTimeout(owner.dialogTimeout);
    }

}
