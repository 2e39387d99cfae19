/*
 * Starts the activity through Page.open and checks that it loaded the configured page address with
 * JavaScript on, and that capabilities() answers through the bridge with liveRuntime true.
 */
package com.eltetix.nutrition.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startShowsThePageWithTheBridge() throws Exception {
    Page page = Page.open();
    assertEquals("http://127.0.0.1:54321/app/", shadowOf(page.webView).getLastLoadedUrl());
    assertTrue(page.webView.getSettings().getJavaScriptEnabled());
    assertTrue(new JSONObject((String) page.call("capabilities()")).getBoolean("liveRuntime"));
  }
}
