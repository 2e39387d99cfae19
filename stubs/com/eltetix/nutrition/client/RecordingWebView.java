// Stand-in for the page's side of the WebView: Robolectric's ShadowWebView keeps only the last script, this keeps
// every nativeCapabilityEvent call that the app evaluates, in order.
package com.eltetix.nutrition.client;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  public static final List<String> EVENTS = new ArrayList<>();

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    int open = script.indexOf("nativeCapabilityEvent(", script.indexOf("&&"));
    EVENTS.add(open < 0 ? script : script.substring(open + 22, script.length() - 1));
    super.evaluateJavascript(script, callback);
  }

  /** Returns the events recorded so far and forgets them. */
  public static List<String> drain() { List<String> out = new ArrayList<>(EVENTS); EVENTS.clear(); return out; }
}
