package com.velriria.multimodal_dialog.oss;

/**
 * The local image file to upload and the URL on the image store to put it at.
 */
public class OssParam {
    private final String filePath;
    private final String uploadUrl;

    public OssParam(String filePath, String uploadUrl) {
        this.filePath = filePath;
        this.uploadUrl = uploadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
