/*
 * Holds one sign-in and its own cookie manager, and saves or restores them in the ValtarenCore
 * preferences. A normal sign-in keeps e-mail and password. makeSamlCredentials keeps empty ones,
 * sets the SAML flag and seeds the cookie store with the given cookie. store writes back only a
 * cookie named JSESSIONID, which getCredentialsFromPrefs restores under that name.
 */
package core.primadesk.com.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.HttpCookie;

/**
 * How the user signs in: e-mail and password, or (SAML) only the session cookie that the
 * identity provider's sign-in gave. The cookie manager holds the session cookie of the stor API.
 */
public class Credentials {

    private static final String PREFS = "ValtarenCore";
    private static final String USER_NAME = "USER_NAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String IS_SAML = "IS_SAML";
    private static final String SESSION_COOKIE = "SESSION_COOKIE";
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";

    private final String userName;
    private final String password;
    private boolean isSaml;
    /**
     * Each instance has its own manager, so the cookies of one sign-in never mix with another's.
     */
    private final CookieManager cookieManager = new CookieManager();

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public static Credentials makeSamlCredentials(String name, String value) {
        Credentials credentials = new Credentials("", "");
        credentials.isSaml = true;
        // A null URI adds the cookie without tying it to a host.
        credentials.cookieManager.getCookieStore().add(null, new HttpCookie(name, value));
        return credentials;
    }

    public static Credentials getCredentialsFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Missing keys give empty strings, so with nothing stored this yields empty, non-SAML
        // credentials.
        Credentials credentials = new Credentials(prefs.getString(USER_NAME, ""), prefs.getString(PASSWORD, ""));
        credentials.isSaml = prefs.getBoolean(IS_SAML, false);
        String cookie = prefs.getString(SESSION_COOKIE, null);
        // Restored only when one was stored, and always under the fixed JSESSIONID name.
        if (cookie != null) {
            credentials.cookieManager.getCookieStore().add(null, new HttpCookie(SESSION_COOKIE_NAME, cookie));
        }
        return credentials;
    }

    /**
     * @return the value of the stored session cookie, or null
     */
    public static String getCurrentCookie(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SESSION_COOKIE, null);
    }

    public void store(Context context) {
        String cookie = null;
        // If several JSESSIONID cookies exist, the last one in the store's order wins; with none,
        // cookie stays null.
        for (HttpCookie httpCookie : cookieManager.getCookieStore().getCookies()) {
            if (SESSION_COOKIE_NAME.equals(httpCookie.getName())) {
                cookie = httpCookie.getValue();
            }
        }
        // Putting a null string removes the key, so a cookie stored by an earlier session is
        // cleared.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(USER_NAME, userName)
                .putString(PASSWORD, password)
                .putBoolean(IS_SAML, isSaml)
                .putString(SESSION_COOKIE, cookie)
                .apply();
    }

    public boolean isSaml() {
        return isSaml;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }
}
