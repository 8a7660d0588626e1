/*
 * Runs on the main looper after enableTimeoutTimer posts it and replaces the dialog's timer with a
 * fresh SpeechTimeoutTimer for the current dialogTimeout. It skips this when cancels have brought
 * the shared counter down to zero.
 */
package com.velriria.multimodal_dialog;

import com.velriria.multimodal_dialog.util.ConvLog;

public final class  TimeoutTimerTask implements Runnable {
    public final  MultiModalDialog dialog;
    public TimeoutTimerTask(MultiModalDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        if (dialog.timeoutCounter.getCount() <= 0) {
            ConvLog.i("MultiModalDialog", "TimeoutTimer: skip timer ");
            return;
        }
        ConvLog.d("MultiModalDialog", "enableTimeoutTimer");

        // Two enables posted before either task ran would otherwise leave the first timer running.
        if (dialog.timeoutTimer != null) {
            dialog.timeoutTimer.cancel();
        }
        dialog.timeoutTimer = new SpeechTimeoutTimer(this, dialog.dialogTimeout).start();
    }

}
