package com.velriria.multimodal_dialog.oss;

import com.velriria.multimodal_dialog.data.TYError;

/**
 * Called on the uploader's thread, not the caller's.
 */
public interface OssUploadCallBack {
    void onUploadSuccess(String imageUrl);

    void onUploadFailed(TYError error);
}
