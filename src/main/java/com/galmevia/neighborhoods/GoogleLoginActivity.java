package com.galmevia.neighborhoods;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.model.UserModel;
import com.galmevia.neighborhoods.network.request.Constants;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Runs the Google sign-in page in a WebView. Once the flow reaches the login_ajax page, it copies
 * the WebView session cookie into the java.net cookie store and starts the Walk Score login.
 */
public class GoogleLoginActivity extends GalmeViaWebViewActivity {

    public static final int RESULT_LOGGED_IN = RESULT_FIRST_USER + 1;

    /**
     * Matches the selected domain's login_ajax page over http or https, with an optional trailing
     * "#", and nothing after it.
     */
    private static Pattern loginAjaxPage() { return Pattern.compile("^https?://" + Pattern.quote(Constants.domain) + "/auth/openid/login_ajax#?$"); }

    @Override
    protected boolean handleUrlLoading(WebView view, String url) {
        if (loginAjaxPage().matcher(url).matches()) {
            // The cookie is copied before doGalmeViaLogin so that the login request can send the
            // session.
            transferSessionCookie();
            // The WebView is removed here, at the moment of the redirect, so it stops loading.
            // Closing the activity with a result is left to handlePageFinished.
            if (webView != null) {
                webViewPlaceholder.removeView(webView);
                webView = null;
            }
            Util.Log("Authenticated. Try logging in to Walk Score.");
            AppModel.getSharedModel().getUserModel().doGalmeViaLogin(UserModel.LoginType.Google);
        }
        return super.handleUrlLoading(view, url);
    }

    @Override
    public void handlePageFinished(WebView view, String url) {
        if (loginAjaxPage().matcher(url).matches()) {
            Intent intent = new Intent();
            setResult(RESULT_LOGGED_IN, intent);
            finish();
        }
    }

    protected String getUrl(){
        return Constants.makeGoogleLoginUrl();
    }

    // The session value is taken from the openid cookie
    private String getSession(String cookies) {
        // The first cookie whose text contains "openid" and "session=" supplies everything after
        // "session=". With no such cookie, or no cookies at all, the session is empty.
        if (cookies == null) return "";
        String[] cookiesList = cookies.split("; ");
        for (String cookie : cookiesList) {
            if(cookie.contains("openid") && cookie.contains("session=")) return cookie.split("session=", 2)[1];
        }
        return "";
    }

    private void transferSessionCookie() {
        Util.Log("Transferring session cookie.");
        String cookies = CookieManager.getInstance().getCookie(Constants.domain);
        String session = getSession(cookies);
        Util.Log("Session cookie found: " + !session.isEmpty());
        // This cast assumes the default CookieHandler has been set to a java.net.CookieManager. If
        // none is installed, getDefault() returns null and the next line throws.
        java.net.CookieManager javaCookieManager = (java.net.CookieManager)java.net.CookieHandler.getDefault();
        CookieStore rawCookieStore = javaCookieManager.getCookieStore();
        // If the URI cannot be built, requestUrl stays null and the cookie is added without an
        // associated URI.
        URI requestUrl = null;
        try {
            requestUrl = new URI(Util.formatStringUS("http://%s", Constants.domain));
        } catch (URISyntaxException e) {
            Util.Log("Invalid URI");
        }
        Util.Log("Raw cookie store before: " + rawCookieStore.getCookies().size() + " cookies");
        HttpCookie cookie = new HttpCookie("session", session);
        // A version 0 (Netscape-style) cookie on path "/" is sent with every request to the
        // domain.
        cookie.setVersion(0);
        cookie.setDomain(Constants.domain);
        cookie.setPath("/");
        rawCookieStore.add(requestUrl, cookie);
        Util.Log("Raw cookie store after: " + rawCookieStore.getCookies().size() + " cookies");
    }
}
