// Stand-in for the crash reporter's log call (not served): the line goes to android.util.Log.
package com.a.a;

import android.util.Log;

public class a_2 {

    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }
}
