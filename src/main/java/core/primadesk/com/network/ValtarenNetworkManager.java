/*
 * Client for the stor server's HTTP API. Each public call posts a task to the handler on this
 * manager's own looper, so requests run one at a time in posting order. The task builds the URL
 * from the stored server address and sends a form or file body with the signed-in user's cookie
 * manager. JSON answers are turned into models through a Parser, and the result goes to the
 * listener. Sign-in calls install new Credentials in UserMgr, which later requests read their
 * cookies from.
 */
package core.primadesk.com.network;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserInfo;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the stor API. Requests run one after another on this thread; each answer goes to
 * its ResponseListener. Request bodies are form encoded, answers are JSON.
 */
public class ValtarenNetworkManager extends NetworkManager {

    /**
     * Used until setUrl stores another address under url_key.
     */
    private static final String DEFAULT_SERVER_URL = "https://stor.primadesk.example/api/";

    /**
     * Under the external storage: opened and edited files, and saved downloads.
     */
    public static final String TEMP_DOCUMENT_FOLDER = "/Valtaren/Temp";
    public static final String SAVE_DOCUMENT_FOLDER = "/Valtaren/Documents";
    /**
     * Unlike the two relative folders above, this one already holds the absolute external storage
     * path, fixed when the class loads.
     */
    public static final String FAVORIATES_DOCUMENT_FOLDER = Environment.getExternalStorageDirectory() + "/Valtaren/Favorites";

    /**
     * Header lists passed whole to the request: FORM goes with every form body and OCTET_STREAM
     * with uploads.
     */
    private static final ArrayList<Pair<String, String>> FORM = new ArrayList<Pair<String, String>>();
    private static final ArrayList<Pair<String, String>> OCTET_STREAM = new ArrayList<Pair<String, String>>();

    static {
        FORM.add(new Pair<String, String>("Content-Type", "application/x-www-form-urlencoded"));
        OCTET_STREAM.add(new Pair<String, String>("Content-Type", "application/octet-stream"));
    }

    private static ValtarenNetworkManager sharedManager;

    /**
     * Posts onto the manager's own thread; it is set once, in getInstanceSharedManager, right
     * after start.
     */
    private Handler handler;

    private ValtarenNetworkManager() {
        super("ValtarenNetworkManager");
    }

    /**
     * Synchronized, so concurrent first callers still create and start only one thread. start runs
     * before getLooper so the thread's looper exists when the handler is built. The stored
     * ALLOW_SSL flag is applied only here, at creation.
     */
    public static synchronized ValtarenNetworkManager getInstanceSharedManager() {
        if (sharedManager == null) {
            sharedManager = new ValtarenNetworkManager();
            sharedManager.start();
            sharedManager.handler = new Handler(sharedManager.getLooper());
            if (prefs("ValtarenCore").getBoolean("ALLOW_SSL", false)) {
                sharedManager.allowSSL();
            }
        }
        return sharedManager;
    }

    /**
     * @return the server URL that the user gave last, or the default one
     */
    public static String SERVER_API_URL() {
        // Read on each call, so an address saved by setUrl applies to the next URL that is built.
        return prefs("standardUserDefaults").getString("url_key", DEFAULT_SERVER_URL);
    }

    public static void setUrl(String url) {
        // apply writes to disk later but updates the in-memory preferences at once, so
        // SERVER_API_URL sees the new value immediately.
        prefs("standardUserDefaults").edit().putString("url_key", url).apply();
    }

    private static android.content.SharedPreferences prefs(String name) {
        return PrimadeskCoreApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Ignores the manager passed in and returns the current credentials' one, so requests follow
     * whichever user signed in last.
     */
    @Override
    protected CookieManager updateCookieManager(CookieManager cookieManager) {
        return UserMgr.getInstance().getCredentials().getCookieManager();
    }

    /**
     * Signs in again with the kept e-mail and password, on this thread; a SAML session can't be.
     */
    @Override
    protected boolean reLogin() {
        Credentials credentials = UserMgr.getInstance().getCredentials();
        // Order matters: a SAML session or an empty user name returns false without any request.
        // Otherwise login sends the sign-in with allowAllSSL false and, on a 200 answer, installs
        // the new credentials.
        return !credentials.isSaml() && credentials.getUserName().length() > 0
                && login(credentials.getUserName(), credentials.getPassword(), false).getResponseCode() == 200;
    }

    // ---- users and sessions

    public void loginWithEmailPassword(final String email, final String password, final boolean allowAllSSL, final ResponseListener listener) {
        // The listener gets the raw sign-in result whether it succeeded or failed; on success,
        // UserMgr already holds the new credentials and user info when it is delivered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.deliver(login(email, password, allowAllSSL));
            }
        });
    }

    private NetworkResult login(String email, String password, boolean allowAllSSL) {
        // A fresh Credentials on each attempt gives an empty cookie manager to catch the login
        // answer's session cookie. A failed attempt leaves the previous credentials in UserMgr
        // untouched.
        Credentials credentials = new Credentials(email, password);
        NetworkResult result = sendRequestWithoutRelogin(url("login"), POST_REQUEST, FORM, form("email", email, "password", password),
                allowAllSSL, null, credentials.getCookieManager());
        signedIn(credentials, result);
        return result;
    }

    private void signedIn(Credentials credentials, NetworkResult result) {
        // Both success and exactly 200 are needed; a successful result with another code, such as
        // 201, installs nothing.
        if (result.isSucces() && result.getResponseCode() == 200) {
            UserMgr.getInstance().setCredentials(credentials);
            // If the answer isn't JSON, json gives an empty object, and optJSONObject then yields
            // null for the user.
            UserMgr.getInstance().setUserInfo(new UserInfo(json(result).optJSONObject("user")));
        }
    }

    public void register(final String firstName, final String lastName, final String email, final String password, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same fresh-credentials scheme as login: registering signs the user in when the
                // server answers 200.
                Credentials credentials = new Credentials(email, password);
                NetworkResult result = sendRequestWithoutRelogin(url("register"), POST_REQUEST, FORM,
                        form("firstName", firstName, "lastName", lastName, "email", email, "password", password), false, null, credentials.getCookieManager());
                signedIn(credentials, result);
                listener.deliver(result);
            }
        });
    }

    public void recoverPassword(final String email, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sent without a cookie manager; only the e-mail goes in the body.
                NetworkResult result = sendRequestWithoutRelogin(url("password"), POST_REQUEST, FORM, form("email", email), false, null, null);
                if (!result.isSucces()) {
                    // Any failure is reported under one code, so the listener can tell a recovery
                    // failure from other errors whatever the server returned.
                    result.setResponseCode(NetworkResult.PASSWORD_RECOVERY_ERROR);
                }
                listener.deliver(result);
            }
        });
    }

    /**
     * The server answers 307 with the SAML sign-in's redirectUrl, successUrl and loginUrl.
     */
    public void loginSaml(final boolean allowAllSSL, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sent without a cookie manager, and the request has no body.
                listener.deliver(sendRequestWithoutRelogin(url("saml"), GET_REQUEST, null, null, allowAllSSL, null, null));
            }
        });
    }

    /**
     * Asks the SAML sign-in for a session with the identity provider's cookies; the result object
     * is the Set-Cookie header of its 307 answer.
     */
    public void samlAuthn(final ArrayList<Pair<String, String>> headers, final String samlUrl, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The samlUrl is used exactly as given and is not built from the stored server
                // address.
                listener.deliver(sendRequestWithoutRelogin(samlUrl, GET_REQUEST, headers, null, false, null, null));
            }
        });
    }

    // ---- accounts

    public void getUserDocumentAccounts(boolean allowAllSSL, ResponseListener<ArrayList<DocumentAccount>> listener) {
        // The answer's "accounts" array is parsed into the list.
        request(GET_REQUEST, "accounts", null, ACCOUNTS, listener);
    }

    /**
     * @param listener gets the providers that can be added, as accounts without a path
     */
    public void getProviders(ResponseListener<ArrayList<DocumentAccount>> listener) {
        request(GET_REQUEST, "providers", null, ACCOUNTS, listener);
    }

    public void addProvider(int uniqueProviderId, String name, ResponseListener<DocumentAccount> listener) {
        // The answer's "account" object becomes the newly added account.
        request(POST_REQUEST, "accounts", form("providerId", String.valueOf(uniqueProviderId), "name", name), ACCOUNT, listener);
    }

    public void deleteProviderById(int id, ResponseListener listener) {
        // The int id is appended directly, since digits need no encoding.
        request(DELETE_REQUEST, "accounts?id=" + id, null, null, listener);
    }

    // ---- documents

    public void getDocumentsInDocumentAccount(DocumentAccount account, ResponseListener<ArrayList<Document>> listener) {
        // The path is percent-encoded so slashes and spaces survive in the query; for example
        // "/Box/My Docs" becomes "%2FBox%2FMy+Docs".
        request(GET_REQUEST, "documents?path=" + encode(account.getFullPath()), null, DOCUMENTS, listener);
    }

    public void getDocumentsInFolder(Document folder, ResponseListener<ArrayList<Document>> listener) {
        request(GET_REQUEST, "documents?path=" + encode(folder.getFullPath()), null, DOCUMENTS, listener);
    }

    public void getFileInfo(String path, ResponseListener<Document> listener) {
        request(GET_REQUEST, "info?path=" + encode(path), null, DOCUMENT, listener);
    }

    public void search(String query, int type, boolean recent, int rows, ResponseListener<ArrayList<Document>> listener) {
        // type, recent and rows go in as plain text, for example "&type=2&recent=true&rows=20";
        // only the query text is encoded.
        request(GET_REQUEST, "search?query=" + encode(query) + "&type=" + type + "&recent=" + recent + "&rows=" + rows, null, DOCUMENTS, listener);
    }

    public void createFolder(String name, Document folder, ResponseListener listener) {
        // The parent path and the name travel as form fields, so form encodes them in the body
        // rather than in the URL.
        request(POST_REQUEST, "folders", form("path", folder.getFullPath(), "name", name), null, listener);
    }

    public void createFolder(String name, DocumentAccount account, ResponseListener listener) {
        request(POST_REQUEST, "folders", form("path", account.getFullPath(), "name", name), null, listener);
    }

    /**
     * @param name the new name; a file keeps its extension when the name has none
     */
    public void renameFile(String name, Document document, ResponseListener listener) {
        // Worked example: "report.pdf" renamed to "summary" is sent as "summary.pdf", while
        // "summary.txt" stays as it is. A leading dot, as in ".profile", gives dot 0 and adds
        // nothing, and folders never get an extension.
        int dot = document.getName().lastIndexOf('.');
        if (!document.isFolder() && dot > 0 && name.indexOf('.') < 0) {
            name += document.getName().substring(dot);
        }
        request(POST_REQUEST, "rename", form("path", document.getFullPath(), "name", name), null, listener);
    }

    public void deleteDocuments(ArrayList<Document> documents, ResponseListener<ArrayList<Document>> listener) {
        // Each document adds a path and pathToUpload pair; with an empty list the body is empty.
        request(POST_REQUEST, "delete", paths(documents, ""), null, listener);
    }

    public void copyDocumentsToFolder(ArrayList<Document> documents, Document folder, ResponseListener listener) {
        // The encoded target follows the document pairs in the same body.
        request(POST_REQUEST, "copy", paths(documents, "&target=" + encode(folder.getFullPath())), null, listener);
    }

    public void copyDocumentsToDocumentAccount(ArrayList<Document> documents, DocumentAccount account, ResponseListener listener) {
        request(POST_REQUEST, "copy", paths(documents, "&target=" + encode(account.getFullPath())), null, listener);
    }

    public void addDocumentsTofavorites(ArrayList<Document> documents, String folder, ResponseListener listener) {
        request(POST_REQUEST, "favorites", paths(documents, "&folder=" + encode(folder)), null, listener);
    }

    public void shareDocuments(ArrayList<Document> documents, String recipient, String expirationDays, String password, boolean notify,
                               String comments, boolean readOnly, ResponseListener listener) {
        // form returns percent-encoded ASCII bytes, so turning them back into a String loses
        // nothing. They are then joined after the document pairs with "&".
        String fields = new String(form("recipient", recipient, "expirationDays", expirationDays, "password", password,
                "notify", String.valueOf(notify), "comments", comments, "readOnly", String.valueOf(readOnly)));
        request(POST_REQUEST, "share", paths(documents, "&" + fields), null, listener);
    }

    public void sendEmailToSender(ResponseListener listener, String recipient, String sender, String documentNames, String shareId,
                                  String comments, String firstName, String password) {
        // Here "to" is the recipient and "from" the sender; sendEmailToMe below puts the current
        // user in "to" instead.
        request(POST_REQUEST, "email/recipient", form("to", recipient, "from", sender, "documents", documentNames, "shareId", shareId,
                "comments", comments, "firstName", firstName, "password", password), null, listener);
    }

    public void sendEmailToMe(ResponseListener listener, String me, String recipient, String documentNames, String shareId,
                              String comments, String firstName, boolean notify, String password) {
        request(POST_REQUEST, "email/me", form("to", me, "recipient", recipient, "documents", documentNames, "shareId", shareId,
                "comments", comments, "firstName", firstName, "notify", String.valueOf(notify), "password", password), null, listener);
    }

    /**
     * @return the URL that the file is read from
     */
    public String getFullUserFullPathToFile(Document document) {
        // Uploads use the same files endpoint, with PUT and an added name parameter.
        return url("files?path=" + encode(document.getFullPath()));
    }

    // ---- file content

    /**
     * @param folder under the external storage
     */
    public void downloadDocument(final Document document, final String folder, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The folder is appended to the external storage root, so TEMP_DOCUMENT_FOLDER
                // gives ".../Valtaren/Temp". mkdirs creates missing parents and leaves an existing
                // folder as it is.
                File dir = new File(Environment.getExternalStorageDirectory() + folder);
                dir.mkdirs();
                listener.deliver(downloadFile(getFullUserFullPathToFile(document), false, new File(dir, document.getName()), cookieManager()));
            }
        });
    }

    /**
     * Downloads into a local folder; a name that is taken gets a number. The answer is the first
     * failure, or the last success.
     */
    public void downloadDocumentsToSDcard(final ArrayList<Document> documents, final String path, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                File dir = new File(path);
                // Stays null when the list is empty, and the listener then receives null.
                NetworkResult result = null;
                for (Document document : documents) {
                    File file = new File(dir, Utils.getFileNameIfFileExits(dir, document.getName(), 1));
                    result = downloadFile(getFullUserFullPathToFile(document), false, file, cookieManager());
                    // Stops at the first failure, so the remaining documents are not fetched.
                    if (!result.isSucces()) {
                        break;
                    }
                }
                listener.deliver(result);
            }
        });
    }

    public void downloadFavoriteDocument(final Document document, final String path, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.deliver(downloadFavoriteFile(getFullUserFullPathToFile(document), document, path, cookieManager()));
            }
        });
    }

    /**
     * Puts the file in place of the document.
     */
    public void uploadDocument(File file, Document document, ResponseListener listener) {
        // The document's own full path is the target, so its server copy is replaced.
        upload(file, document.getFullPath(), listener);
    }

    /**
     * @param path a file's path to replace it, or a folder's path ending with "/"
     */
    public void uploadDocument(Document localDocument, String path, ResponseListener listener) {
        upload(new File(localDocument.getFullPath()), path, listener);
    }

    public void uploadFavoriteDocument(String localPath, String path, ResponseListener listener) {
        upload(new File(localPath), path, listener);
    }

    private void upload(final File file, final String path, final ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetworkResult result;
                try {
                    // The whole file is read into memory before sending. The target path and the
                    // file's own name are encoded into the query, for example
                    // "files?path=%2FBox%2F&name=a.txt".
                    result = sendRequest(url("files?path=" + encode(path) + "&name=" + encode(file.getName())), PUT_REQUEST, OCTET_STREAM,
                            read(file), false, null, cookieManager());
                } catch (IOException e) {
                    // A local read failure yields a result without any request, carrying
                    // LOCAL_FILE_ERROR and the exception's message.
                    result = new NetworkResult();
                    result.setResponseCode(NetworkResult.LOCAL_FILE_ERROR);
                    result.setErrorMessage(e.getLocalizedMessage());
                }
                listener.deliver(result);
            }
        });
    }

    // ---- helpers

    private interface Parser<T> {
        /**
         * Turns the parsed JSON answer into the listener's result object; a thrown JSONException
         * marks the request as failed.
         */
        T parse(JSONObject json) throws JSONException;
    }

    private static final Parser<ArrayList<Document>> DOCUMENTS = new Parser<ArrayList<Document>>() {
        @Override
        public ArrayList<Document> parse(JSONObject json) throws JSONException {
            ArrayList<Document> documents = new ArrayList<Document>();
            // A missing "documents" array throws here, and request turns that into
            // JSON_PARSE_ERROR.
            JSONArray array = json.getJSONArray("documents");
            for (int i = 0; i < array.length(); i++) {
                documents.add(new Document(array.getJSONObject(i)));
            }
            return documents;
        }
    };

    private static final Parser<Document> DOCUMENT = new Parser<Document>() {
        @Override
        public Document parse(JSONObject json) throws JSONException {
            return new Document(json.getJSONObject("document"));
        }
    };

    private static final Parser<ArrayList<DocumentAccount>> ACCOUNTS = new Parser<ArrayList<DocumentAccount>>() {
        @Override
        public ArrayList<DocumentAccount> parse(JSONObject json) throws JSONException {
            ArrayList<DocumentAccount> accounts = new ArrayList<DocumentAccount>();
            // A missing "accounts" array throws here, like the documents parser.
            JSONArray array = json.getJSONArray("accounts");
            for (int i = 0; i < array.length(); i++) {
                accounts.add(new DocumentAccount(array.getJSONObject(i)));
            }
            return accounts;
        }
    };

    private static final Parser<DocumentAccount> ACCOUNT = new Parser<DocumentAccount>() {
        @Override
        public DocumentAccount parse(JSONObject json) throws JSONException {
            return new DocumentAccount(json.getJSONObject("account"));
        }
    };

    /**
     * Sends the request on this thread; a successful answer's JSON is turned into the result
     * object by the parser.
     */
    private <T> void request(final String method, final String endpoint, final byte[] body, final Parser<T> parser, final ResponseListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Content-Type is sent only with a body, so GET and DELETE calls go without
                // headers.
                NetworkResult<T> result = sendRequest(url(endpoint), method, body == null ? null : FORM, body, false, null, cookieManager());
                // Parsing runs only on success; with a null parser the result object stays as
                // sendRequest left it.
                if (result.isSucces() && parser != null) {
                    try {
                        result.setResultObj(parser.parse(new JSONObject(result.getResponseString())));
                    } catch (JSONException e) {
                        // The parse failure overrides the HTTP success: succes becomes false, and
                        // the code is JSON_PARSE_ERROR with the exception's message.
                        result.setSucces(false);
                        result.setResponseCode(NetworkResult.JSON_PARSE_ERROR);
                        result.setErrorMessage(e.getLocalizedMessage());
                    }
                }
                // The listener may be null, in which case the request is simply sent.
                if (listener != null) {
                    listener.deliver(result);
                }
            }
        });
    }

    private static String url(String endpoint) {
        String base = SERVER_API_URL();
        return (base.endsWith("/") ? base : base + "/") + endpoint;
    }

    private static CookieManager cookieManager() {
        return UserMgr.getInstance().getCredentials().getCookieManager();
    }

    private static JSONObject json(NetworkResult result) {
        try {
            return new JSONObject(result.getResponseString());
        } catch (JSONException e) {
            // Never returns null: an unparseable answer gives an empty object.
            return new JSONObject();
        }
    }

    private static String encode(String value) {
        try {
            // null is encoded as an empty string, so an optional field goes out as "name=".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param namesAndValues name, value, name, value...
     */
    private static byte[] form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        // The arguments must come in pairs, with only the values encoded. For example,
        // form("email", "a b", "password", "x&y") gives "email=a+b&password=x%26y".
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(encode(namesAndValues[i + 1]));
        }
        return form.toString().getBytes();
    }

    /**
     * @return a form with each document's path and path to upload, then the other fields
     */
    private static byte[] paths(ArrayList<Document> documents, String otherFields) {
        StringBuilder form = new StringBuilder();
        for (Document document : documents) {
            form.append("&path=").append(encode(document.getFullPath())).append("&pathToUpload=").append(encode(document.getPathToUpload()));
        }
        // Each pair starts with "&" and substring(1) drops the first one. Two documents give
        // "path=A&pathToUpload=a&path=B&pathToUpload=b", followed by otherFields such as
        // "&target=C".
        return (form.substring(form.length() > 0 ? 1 : 0) + otherFields).getBytes();
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The input is closed in finally, so the file is released even when copying fails; a
            // ByteArrayOutputStream needs no closing.
            Utils.copyLarge(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
