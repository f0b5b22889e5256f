/*
 * Checks that building a Host starts the app under Robolectric with the PageRecorder shadow. It
 * verifies that the first URL in PageRecorder's list is the main page, and that the activity
 * itself is the page's "Android" JavaScript interface. It also checks that the WebView client is
 * an AppWebViewClient and that the page received the fixed setAppInfo call.
 */
package com.norvabex.android.iuflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norvabex.android.iuflow.stubs.Host;
import com.norvabex.android.iuflow.stubs.PageRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class StartTest {

    @Test
    public void startLoadsThePageWithTheBridgeAndTheClient() {
        Host host = new Host(line -> { });
        assertEquals(Host.PAGE_URL, PageRecorder.urls.get(0));
        assertSame(host.activity, shadowOf(host.webView).getJavascriptInterface("Android"));
        assertTrue(host.client() instanceof AppWebViewClient);
        assertTrue(host.pageCalls().contains("setAppInfo('4.294',694,'English','')"));
    }
}
