package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's obfuscated permission request: hands on to ActivityCompat.
 */
public class a_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
