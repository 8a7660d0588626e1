/*
 * Window helpers: one reads the status bar height from the system dimension resource. The other
 * makes the status and navigation bars transparent and lays the content out beneath them with the
 * navigation bar hidden.
 */
package com.velriria.multimodal_dialog.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DeviceUtil {
  public static int getStatusBarHeight(Context context) {
    int statusBarHeight = 0;
    // getIdentifier returns 0 when the resource is missing, so the height falls back to 0 pixels.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
    }
    return statusBarHeight;
  }

  /**
   * Without an immersive flag, the hidden navigation bar comes back on the next touch.
   */
  public static void setStatusBarColor(Activity activity) {
    Window window = activity.getWindow();

    //由窗口绘制系统栏背景
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    //取消设置透明
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    //设置状态栏颜色
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    //android10 去掉底部透明层
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      //Q及以上
      window.setNavigationBarContrastEnforced(false);
    }
    //布局延伸到系统栏下方并隐藏导航栏
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

}
