/*
 * Splits interleaved two-channel PCM with 2-byte samples: each 4-byte frame gives bytes 0-1 to the
 * first channel and bytes 2-3 to the second.
 */
package com.velriria.multimodal_dialog.util;

public class AudioUtil {
    public static byte[] seperateStereoAudioBuf(byte[] stereoBuf, int index) {
        byte[] singleBuffer = new byte[stereoBuf.length / 2];
        byte[] singleBuffer2 = new byte[stereoBuf.length / 2];

        int length = stereoBuf.length / 4;
        for (int i = 0; i < length; i++) {
            singleBuffer[2 * i] = stereoBuf[4 * i];
            singleBuffer[2 * i + 1] = stereoBuf[4 * i + 1];
            singleBuffer2[2 * i] = stereoBuf[4 * i + 2];
            singleBuffer2[2 * i + 1] = stereoBuf[4 * i + 3];
        }

        // Index 0 picks the first channel; any other value returns the second.
        if (index == 0)
            return singleBuffer;
        return singleBuffer2;
    }
}
