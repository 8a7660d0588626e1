/*
 * Immutable width, height and frame rate for pushed video. VideoChatManager scales each external
 * frame to width by height. The constructor accepts any values; zero or negative sizes are
 * rejected only at push time, with ERROR_INVALID_CONFIG.
 */
package com.velriria.multimodal_dialog.video;

/**
 * 视频配置：推流宽高与帧率。外部视频帧会被缩放到 width x height。
 */
public class TYVideoConfig {
    private final int width;
    private final int height;
    private final int fps;

    public TYVideoConfig(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    @Override
    public String toString() {
        return "TYVideoConfig{width=" + width + ", height=" + height + ", fps=" + fps + "}";
    }
}
