package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the support library's obfuscated permission checker: hands on to ContextCompat.
 */
public class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
