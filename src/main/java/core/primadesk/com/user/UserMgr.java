package core.primadesk.com.user;

import android.content.Context;
import android.content.SharedPreferences;

import core.primadesk.com.PrimadeskCoreApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: credentials and user info, kept in the preferences across starts.
 */
public class UserMgr {

    private static final String USER_INFO = "USER_INFO";

    private static UserMgr instance;

    private Credentials credentials;
    private UserInfo userInfo;

    private UserMgr() {
        credentials = Credentials.getCredentialsFromPrefs(PrimadeskCoreApplication.getAppContext());
        try {
            userInfo = new UserInfo(new JSONObject(prefs().getString(USER_INFO, "{}")));
        } catch (JSONException e) {
            userInfo = new UserInfo(new JSONObject());
        }
    }

    public static synchronized UserMgr getInstance() {
        if (instance == null) {
            instance = new UserMgr();
        }
        return instance;
    }

    /**
     * @return whether credentials are kept: an e-mail and password, or a SAML session
     */
    public boolean isLogged() {
        return credentials.isSaml() || (credentials.getUserName().length() > 0 && credentials.getPassword().length() > 0);
    }

    /**
     * Forgets the user; the credentials left are empty ones with a cookie manager of their own.
     */
    public void logoutUser() {
        setCredentials(new Credentials("", ""));
        setUserInfo(new UserInfo(new JSONObject()));
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
        credentials.store(PrimadeskCoreApplication.getAppContext());
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        prefs().edit().putString(USER_INFO, userInfo.toString()).apply();
    }

    private SharedPreferences prefs() {
        return PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
    }
}
