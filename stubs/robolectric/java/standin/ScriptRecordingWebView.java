package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser engine: runs no JavaScript, and keeps every script the app sends to
 * any page (evaluateJavascript and javascript: URLs), in order.
 */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            synchronized (scripts) {
                scripts.add(url.substring("javascript:".length()));
            }
        }
    }
}
