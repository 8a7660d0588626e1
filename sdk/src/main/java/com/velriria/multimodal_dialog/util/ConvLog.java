/*
 * Wraps android.util.Log with a level check: a message is written only when its level is at or
 * above the process-wide currentLogLevel, so the default INFO drops v and d. The tagless overloads
 * take their tag from the call stack. The saveAudio flag is only stored and read here.
 */
package com.velriria.multimodal_dialog.util;

import android.util.Log;

public class ConvLog {
  // 定义日志级别常量
  public static final int VERBOSE = 1;
  public static final int DEBUG = 2;
  public static final int INFO = 3;
  public static final int WARN = 4;
  public static final int ERROR = 5;
  /**
   * Above ERROR, so no method logs at this level.
   */
  public static final int NOTHING = 6;
  public static boolean saveAudio = false;

  // 当前日志级别，默认显示INFO及以上级别（即INFO, WARN, ERROR）
  private static int currentLogLevel = INFO;

  private ConvLog() {
  }

  // 设置日志级别
  public static void setLogLevel(int level) {
    // Takes any int unchecked; 1 or less logs everything, 6 or more logs nothing.
    currentLogLevel = level;
  }

  // 获取当前日志级别
  public static int getLogLevel() {
    return currentLogLevel;
  }

  // 设置是否保存音频
  public static void setSaveAudio(boolean saveAudio) {
    ConvLog.saveAudio = saveAudio;
  }

  public static boolean isSaveAudio() {
    return saveAudio;
  }

  public static void v(String tag, String msg) {
    if (currentLogLevel <= VERBOSE) {
      android.util.Log.v(tag, msg);
    }
  }

  public static void d(String tag, String msg) {
    if (currentLogLevel <= DEBUG) {
      android.util.Log.d(tag, msg);
    }
  }

  public static void i(String tag, String msg) {
    if (currentLogLevel <= INFO) {
      android.util.Log.i(tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    if (currentLogLevel <= WARN) {
      android.util.Log.w(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    if (currentLogLevel <= ERROR) {
      android.util.Log.e(tag, msg);
    }
  }

  private static String getTag() {
    // 返回调用者的类名
    // 也可以修改这个方法以使用不同的TAG策略
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    // Treats a fixed stack depth as the caller; a shorter stack falls back to "LogUtils".
    return elements.length > 4 ? elements[4].getClassName() : "LogUtils";
  }

  // 重载方法，自动获取调用时的类名
  public static void v(String msg) {
    v(getTag(), msg);
  }

  public static void d(String msg) {
    d(getTag(), msg);
  }

  public static void i(String msg) {
    i(getTag(), msg);
  }

  public static void w(String msg) {
    w(getTag(), msg);
  }

  public static void e(String msg) {
    e(getTag(), msg);
  }
}
