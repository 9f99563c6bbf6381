/*
 * Stand-in for the device's WebView page loading, which Robolectric's WebView does not do. It does
 * for this app what the device's WebView does: fetches http pages (with CookieManager's cookies,
 * keeping the cookies the server sets), then tells the WebViewClient the page finished, or that the
 * server could not be reached; runs the app's "HTMLOUT.showHTML(...innerHTML...)" script against
 * the current page; posts forms; shows given HTML; follows a page's refresh meta. Registered in
 * stubs/robolectric.properties.
 */
package com.quanotec.driver.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDriverWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private String html = "";
    private Runnable refresh;

    @Implementation
    protected void loadUrl(String address) {
        super.loadUrl(address);
        // Only the one HTMLOUT script below is acted on; any other javascript: address does
        // nothing here, unlike a device, which runs it.
        if (address.startsWith("javascript:")) {
            if (address.contains("HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>')")) {
                final String page = "<head>" + parse(html).child(0).html() + "</head>";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Object htmlOut = getJavascriptInterface("HTMLOUT");
                        try {
                            Method showHtml = htmlOut.getClass().getMethod("showHTML", String.class);
                            showHtml.setAccessible(true);
                            showHtml.invoke(htmlOut, page);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        } else {
            fetch(address, null);
        }
    }

    @Implementation
    protected void postUrl(String address, byte[] postData) {
        fetch(address, postData);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        show(baseUrl == null ? "about:blank" : baseUrl, data);
    }

    @Implementation
    protected String getUrl() {
        return url;
    }

    private void fetch(final String address, byte[] postData) {
        handler.removeCallbacks(refresh);
        String page;
        try {
            // As a browser does, characters a URL may not hold go out percent-encoded.
            StringBuilder encoded = new StringBuilder();
            for (char c : address.toCharArray()) {
                encoded.append(c > ' ' && c < 127 ? String.valueOf(c) : URLEncoder.encode(String.valueOf(c), StandardCharsets.UTF_8));
            }
            // The request runs on the calling thread and only the client callbacks are posted,
            // while a device's WebView loads off the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(encoded.toString()).openConnection();
            String cookies = CookieManager.getInstance().getCookie(address);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (postData != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData);
                }
            }
            page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        CookieManager.getInstance().setCookie(address, cookie);
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException, including the one for a 4xx or 5xx status, becomes ERROR_CONNECT
            // with no page shown, whereas a device shows the error page and calls
            // onReceivedHttpError.
            url = address;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getWebViewClient().onReceivedError(realWebView, WebViewClient.ERROR_CONNECT, e.toString(), address);
                }
            });
            return;
        }
        show(address, page);
    }

    private void show(final String address, String page) {
        handler.removeCallbacks(refresh);
        url = address;
        html = page;
        final Element meta = parse(page).selectFirst("meta[http-equiv=refresh]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // onPageStarted is never called first, unlike a device's WebView.
                getWebViewClient().onPageFinished(realWebView, address);
                if (meta != null) {
                    // "<seconds>; url=<address>", the address relative to the page.
                    String[] content = meta.attr("content").split("(?i);\\s*url=", 2);
                    String address2 = content[1].trim();
                    try {
                        address2 = new URL(new URL(address), address2).toString();
                    } catch (MalformedURLException e) {
                        // A page shown without a base address refreshes to an absolute one.
                    }
                    final String target = address2;
                    refresh = new Runnable() {
                        @Override
                        public void run() {
                            realWebView.loadUrl(target);
                        }
                    };
                    handler.postDelayed(refresh, Long.parseLong(content[0].trim()) * 1000);
                }
            }
        });
    }

    private static Document parse(String page) {
        Document document = Jsoup.parse(page);
        document.outputSettings().prettyPrint(false);
        return document;
    }
}
