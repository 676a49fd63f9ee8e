/*
 * Switches the process-wide defaults of HttpsURLConnection between accepting every server
 * certificate and host name, and the defaults that were in place when the class was loaded.
 * allowAllSSL installs an accepting socket factory and host name verifier, and disallowSSL puts
 * the saved pair back. Only connections created after a switch pick up the new defaults.
 */
package core.primadesk.com.network;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HTTPS connections trust any server (after the user accepted an untrusted certificate),
 * or the system's trusted ones again.
 */
public class TrustManagerManipulator {

    /**
     * Read once at class load, before any call here can replace them, so disallowSSL has the
     * original pair to restore.
     */
    private static final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static void allowAllSSL() {
        // Both checks return without throwing, which accepts every chain and every client.
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context use its defaults, so
            // only the trust manager is replaced.
            context.init(null, new TrustManager[]{trustAll}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (GeneralSecurityException e) {
            // If getting or setting up the context throws, neither default has been changed yet,
            // so the previous behaviour stays.
            e.printStackTrace();
        }
    }

    public static void disallowSSL() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
    }
}
