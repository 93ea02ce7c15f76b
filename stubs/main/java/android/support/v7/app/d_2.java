package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's obfuscated activity base, on the platform Activity.
 */
public class d_2 extends Activity {
}
