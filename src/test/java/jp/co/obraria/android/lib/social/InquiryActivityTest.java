/*
 * Follows the inquiry flow from the title screen into a web page. The splash screen's inquiry
 * button clears the inquiry site's cookies and starts the inquiry activity, which loads the
 * inquiry URL in a web view. A load error followed by page finish swaps in the error page, and the
 * page's close call through the JavaScript interface finishes the screen and clears cookies again.
 */
package jp.co.obraria.android.lib.social;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import jp.co.obraria.android.lib.social.transition.JSBridgeTransition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InquiryActivityTest {

    @Test
    public void inquiryButtonClearsCookiesLoadsPageErrorPageOnFailureAndCloseCallFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        String url = app.getString(R.string.inquiry_url);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(url, "s=1");
        // The splash screen is given the storage permission up front so it reaches its normal
        // layout with the inquiry button.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        splash.findViewById(R.id.lib_social_btn_inquiry).performClick();
        assertNull(cookies.getCookie(url));

        InquiryActivity inquiry = Robolectric.buildActivity(InquiryActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        WebView web = inquiry.findViewById(R.id.lib_social_webview_inquiry);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals(url, shadow.getLastLoadedUrl());
        // A start and finish with no error in between leave the inquiry page as the last loaded
        // URL.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The error only takes effect at the next page finish, which then loads the error page.
        client.onReceivedError(web, -2, "offline", url);
        client.onPageFinished(web, url);
        assertEquals(app.getString(R.string.error_html_url), shadow.getLastLoadedUrl());

        // A fresh cookie is set so the check below shows that closing clears cookies again and not
        // just at launch.
        cookies.setCookie(url, "s=2");
        ((JSBridgeTransition) shadow.getJavascriptInterface("android")).deleteActivity();
        ShadowLooper.idleMainLooper();
        assertTrue(inquiry.isFinishing());
        assertNull(cookies.getCookie(url));
    }
}
