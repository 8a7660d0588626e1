// Stand-in for the native dialog engine (com.alibaba.ty.conv), kept in stubs/. Not part of the SDK.
package com.alibaba.ty.conv;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Prepares the engine's model folder under the app's files folder. */
public final class ConvUtils {

    private static final String MODEL_DIR = "conv_model";
    private static final String MARKER_FILE = "model.marker";

    private ConvUtils() {
    }

    /**
     * Makes the model folder and writes a small marker file in it. Returns false when that cannot
     * be done, for example when a regular file already stands at the folder's path.
     */
    public static boolean copyAssetsData(Context context) {
        File dir = modelDir(context);
        if (dir.exists() ? !dir.isDirectory() : !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, MARKER_FILE))) {
            out.write("stand-in conversation model\n".getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns the absolute path of the model folder. */
    public static String getModelPath(Context context) {
        return modelDir(context).getAbsolutePath();
    }

    private static File modelDir(Context context) {
        return new File(context.getFilesDir(), MODEL_DIR);
    }
}
