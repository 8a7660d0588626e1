/*
 * Immutable holder for one I420 frame. The constructor keeps the byte array by reference without
 * copying it. Its length is checked against width*height*3/2 only when the frame is pushed.
 */
package com.velriria.multimodal_dialog.video;

/**
 * 外部视频帧，I420 格式：Y 平面后接 1/4 大小的 U、V 平面，共 width*height*3/2 字节。
 */
public class TYVideoFrame {
    private final byte[] data;
    private final int width;
    private final int height;

    public TYVideoFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
