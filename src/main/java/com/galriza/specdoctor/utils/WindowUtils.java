/*
 * Sets the activity window's alpha, from 0 (transparent) to 1 (opaque), by writing back its layout
 * attributes.
 */
package com.galriza.specdoctor.utils;

import android.app.Activity;
import android.view.WindowManager;

public class WindowUtils {
  public static void setWindowApla(float f, Activity activity){
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();  
    lp.alpha = f;  
    activity.getWindow().setAttributes(lp);
  }
}
