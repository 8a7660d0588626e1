/*
 * Counter guarded by the instance lock; decrement does nothing at zero, so decrements never take
 * it below zero.
 */
package com.velriria.multimodal_dialog.util;

public class SafeCounter {
  private int count = 0;

  // 使用synchronized关键字确保方法的线程安全性
  public synchronized void increment() {
    count++;
  }

  public synchronized void decrement() {
    if(count == 0){
      return;
    }
    count--;
  }

  public synchronized int getCount() {
    return count;
  }
}
