// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: the platform handed to Python.start.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
