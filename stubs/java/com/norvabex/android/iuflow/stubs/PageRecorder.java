package com.norvabex.android.iuflow.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * STAND-IN for the page's side of the WebView (the host's part): records every URL the app loads,
 * the `javascript:` calls to the page among them, and shows each on the console.
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    public static final List<String> urls = new ArrayList<>();
    static Consumer<String> console = line -> { };

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        urls.add(url);
        console.accept(url.startsWith("javascript:") ? "page: " + url.substring(11) : "load: " + url);
        super.loadUrl(url, headers);
    }
}
