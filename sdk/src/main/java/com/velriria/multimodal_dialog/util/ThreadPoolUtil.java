package com.velriria.multimodal_dialog.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared worker thread, so the speech actions handed to it run in the order they were given.
 */
public class ThreadPoolUtil {
    private static final ExecutorService subThread = Executors.newSingleThreadExecutor();

    public static void runOnSubThread(Runnable task) {
        subThread.execute(task);
    }
}
