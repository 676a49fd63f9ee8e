/*
 * Base class for a named worker thread that runs blocking HTTP(S) calls and packs each outcome
 * into a NetworkResult. sendRequest and the two download methods share the same steps: install
 * process-wide authenticator and cookie defaults, encode the URL, open a connection, attach a
 * hand-built Cookie header, and then read the body, a file stream or the error stream depending on
 * the status. When the server rejects authentication, they call the subclass's reLogin and retry
 * with the cookie manager that updateCookieManager returns. sendRequestWithoutRelogin never
 * retries and treats a 307 response as a result. Every method is synchronized on the instance, so
 * one instance runs one request at a time.
 */
package core.primadesk.com.network;

import android.net.Uri;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import core.primadesk.com.models.Document;
import core.primadesk.com.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the login and cookie refresh hooks. Because the class extends HandlerThread,
 * each instance is also a named thread that can own a Looper.
 */
public abstract class NetworkManager extends HandlerThread {

	/**
	 * These values are passed as strRequestType. Both download methods always use GET.
	 */
	protected static final String GET_REQUEST = "GET";
	protected static final String POST_REQUEST = "POST";
	protected static final String PUT_REQUEST = "PUT";
	protected static final String DELETE_REQUEST = "DELETE";

	/**
	 * Compared case-sensitively against the raw, unencoded URL.
	 */
	private static final String HTTPS_PROTOCOL_PREFIX = "https://";
	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

	/**
	 * The name becomes the thread's name.
	 */
	public NetworkManager(String name) {
		super(name);
	}

	/**
	 * Called only right before a retry that follows a successful reLogin. The returned manager is
	 * installed and serialized into the retried request's Cookie header.
	 */
	protected abstract CookieManager updateCookieManager(CookieManager cookieManager);

	/**
	 * Consulted after a 401 status or an IOException carrying one of two authentication-challenge
	 * messages. Returning true repeats the same call; returning false lets the failure be
	 * returned.
	 */
	protected abstract boolean reLogin();

	/**
	 * Makes one request and, after a 401 or an authentication-challenge IOException, may recurse
	 * once per successful reLogin. A 2xx body is saved as the response string. A body containing
	 * the literal "success":false, or any other status, marks the result as failed and stores an
	 * error message from parseError.
	 */
	protected synchronized NetworkResult sendRequest(String strUrl, String strRequestType, ArrayList<Pair<String, String>> requestPropertys, byte[] body,
			boolean allowAllSSL, final Pair<String, String> loginPassword, CookieManager cookieManager) {

		HttpURLConnection connection = null;
		NetworkResult networkResult = new NetworkResult();
		BufferedReader reader;

		OutputStream os;

		// Authenticator.setDefault replaces the default for every connection in the process, and
		// the replacement stays in place after this method returns. A null pair leaves whatever
		// default was set before.
		if (loginPassword != null) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(loginPassword.first, loginPassword.second.toCharArray());
				}
			});
		}

		// CookieHandler.setDefault is also process-wide, so the last manager passed to any of
		// these methods stays the default.
		if (cookieManager != null) {
			CookieHandler.setDefault(cookieManager);
		}

		try {
			URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));

			// Both branches end with a plain HttpURLConnection. The HTTPS cast only checks the
			// connection type, and nothing HTTPS-specific is configured afterwards.
			if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
				connection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			// Output must be enabled before connect() for the body to be written afterwards.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setUseCaches(false);
			}

			connection.setRequestMethod(strRequestType);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Redirects are not followed. A 3xx status therefore takes the failure branch below
			// instead of being fetched transparently.
			connection.setInstanceFollowRedirects(false);

			if (requestPropertys != null) {
				for (Pair<String, String> pair : requestPropertys) {
					connection.addRequestProperty(pair.first, pair.second);
				}
			}

			// Cookies are joined as name=value; pairs. A store holding a=1 and b=2 produces
			// "a=1;b=2;", and an empty store sends an empty Cookie header. This header replaces
			// any Cookie value added from requestPropertys.
			if (cookieManager != null) {
				String c = "";

				for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
					c += cookie.getName() + "=" + cookie.getValue() + ";";
				}

				connection.setRequestProperty("Cookie", c);
			}

			// The body is written after connect(). getResponseCode then finishes sending and
			// blocks for the reply, bounded by the 10-second read timeout.
			connection.connect();

			if (body != null) {
				os = new BufferedOutputStream(connection.getOutputStream());
				os.write(body);
				os.flush();
				os.close();
			}

			int responseCode = connection.getResponseCode();
			networkResult.setResponseCode(responseCode);

			// Statuses 200 through 206 inclusive are read as success: 204 passes, while 207 goes
			// to the failure branch.
			if (responseCode >= 200 && responseCode <= 206) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				reader.close();
				String str = stringBuilder.toString();
				networkResult.setResponseString(str);
				// This is a plain substring test on the exact spelling with no spaces. A body with
				// "success": false (a space after the colon) is therefore marked successful.
				if (str.contains("\"success\":false")) {
					String errorMessage = parseError(str);
					networkResult.setErrorMessage(errorMessage);
					networkResult.setSucces(false);
				} else {
					networkResult.setSucces(true);
				}
			} else if (responseCode == 401 && reLogin()) {
				return sendRequest(strUrl, strRequestType, requestPropertys, body, allowAllSSL, loginPassword, updateCookieManager(cookieManager));
			} else {
				// getErrorStream can be null, for example when the error response has no body. The
				// error message then keeps its "" default.
				InputStream inputStream = connection.getErrorStream();
				if (inputStream != null) {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder stringBuilder = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					reader.close();

					String errorMessage = parseError(stringBuilder.toString());
					networkResult.setErrorMessage(errorMessage);
				}

				networkResult.setSucces(false);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			networkResult.setSucces(false);
		} catch (IOException e) {
			// A handshake failure replaces the response code with SSL_ERROR. Other IOExceptions
			// leave it at -1, or at the status if one was already read.
			if (e instanceof SSLHandshakeException) {
				networkResult.setResponseCode(NetworkResult.SSL_ERROR);
			}
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			// This matches the exception text exactly. If reLogin returns false, the result still
			// fails, because isSucces keeps its initial false, and the localized message is
			// already set.
			if ("No authentication challenges found".equals(e.getMessage()) || "Received authentication challenge is null".equals(e.getMessage())) {
				if (reLogin()) {
					return sendRequest(strUrl, strRequestType, requestPropertys, body, allowAllSSL, loginPassword, updateCookieManager(cookieManager));
				}
			} else {
				networkResult.setErrorMessage(e.getLocalizedMessage());
				networkResult.setSucces(false);
			}

		} finally {
			// Runs even when a recursive retry has returned, so each connection in the retry chain
			// is closed.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return networkResult;
	}

	/**
	 * Delegates to the static TrustManagerManipulator helper. No field of this instance changes.
	 */
	public void allowSSL() {
		TrustManagerManipulator.allowAllSSL();
	}

	public void disallowSSL() {
		TrustManagerManipulator.disallowSSL();
	}

	/**
	 * Same request steps as sendRequest, but with no reLogin retry. Any IOException is a plain
	 * failure, and a 307 reply is also treated as a result.
	 */
	protected synchronized NetworkResult sendRequestWithoutRelogin(String strUrl, String strRequestType, ArrayList<Pair<String, String>> requestPropertys,
			byte[] body, boolean allowAllSSL, final Pair<String, String> loginPassword, CookieManager cookieManager) {

		HttpURLConnection connection = null;
		NetworkResult networkResult = new NetworkResult();
		BufferedReader reader;
		OutputStream os;
		if (loginPassword != null) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(loginPassword.first, loginPassword.second.toCharArray());
				}
			});
		}

		if (cookieManager != null) {
			CookieHandler.setDefault(cookieManager);
		}

		try {
			URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));

			if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
				connection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			if (body != null) {
				connection.setDoOutput(true);
				connection.setUseCaches(false);
			}

			connection.setRequestMethod(strRequestType);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setInstanceFollowRedirects(false);

			if (requestPropertys != null) {
				for (Pair<String, String> pair : requestPropertys) {
					connection.addRequestProperty(pair.first, pair.second);
				}
			}

			if (cookieManager != null) {
				String c = "";

				for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
					c += cookie.getName() + "=" + cookie.getValue() + ";";
				}

				connection.setRequestProperty("Cookie", c);
			}

			connection.connect();

			if (body != null) {
				os = new BufferedOutputStream(connection.getOutputStream());
				os.write(body);
				os.flush();
				os.close();
			}

			int responseCode = connection.getResponseCode();
			// Read right after the status. For a 307 it becomes the result object, so a caller can
			// reuse the cookie the redirect sets.
			String cook = connection.getHeaderField("Set-Cookie");
			networkResult.setResponseCode(responseCode);

			if (responseCode >= 200 && responseCode <= 206) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				reader.close();
				String str = stringBuilder.toString();
				networkResult.setResponseString(str);
				if (str.contains("\"success\":false")) {
					String errorMessage = parseError(str);
					networkResult.setErrorMessage(errorMessage);
					networkResult.setSucces(false);
				} else {
					networkResult.setSucces(true);
				}

			} else {
				InputStream inputStream = connection.getErrorStream();
				if (inputStream != null) {
					reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder stringBuilder = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					reader.close();

					String errorMessage = parseError(stringBuilder.toString());
					networkResult.setErrorMessage(errorMessage);
				}

				networkResult.setSucces(false);
			}
			// This runs after the if/else above, so for a 307 it overwrites the failure just
			// recorded. The redirect body becomes the response string, and success depends only on
			// the "success":false substring test.
			if (responseCode == 307) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				reader.close();
				String str = stringBuilder.toString();
				networkResult.setResultObj(cook);
				networkResult.setResponseString(str);
				if (str.contains("\"success\":false")) {
					String errorMessage = parseError(str);
					networkResult.setErrorMessage(errorMessage);
					networkResult.setSucces(false);
				} else {
					networkResult.setSucces(true);
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			networkResult.setSucces(false);
		} catch (IOException e) {
			// Unlike sendRequest, authentication-challenge messages get no special handling here.
			// Every IOException ends as a failure.
			if (e instanceof SSLHandshakeException) {
				Log.e("SSLHandshakeException", String.valueOf(e.getMessage()));
				networkResult.setResponseCode(NetworkResult.SSL_ERROR);
			}
			Log.e("IOException", String.valueOf(e.getMessage()));
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			networkResult.setSucces(false);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return networkResult;
	}

	/**
	 * Streams the body of a GET to the given file on a 2xx status. After a successful reLogin it
	 * retries on a 401 or an authentication-challenge IOException. On success the result object is
	 * the File and the response string is its absolute path.
	 */
	protected synchronized NetworkResult<ArrayList<Document>> downloadFile(String strUrl, boolean allowAllSSL, File file, CookieManager cookieManager) {

		HttpURLConnection connection = null;
		NetworkResult networkResult = new NetworkResult();

		if (cookieManager != null) {
			CookieHandler.setDefault(cookieManager);
		}

		try {
			URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));

			if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
				connection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.setRequestMethod(GET_REQUEST);
			// Input is on by default for HttpURLConnection, so this keeps the default.
			connection.setDoInput(true);

			if (cookieManager != null) {
				String c = "";

				for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
					c += cookie.getName() + "=" + cookie.getValue() + ";";
				}

				connection.setRequestProperty("Cookie", c);
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			networkResult.setResponseCode(responseCode);

			if (responseCode >= 200 && responseCode <= 206) {
				// The file is opened, and truncated, only after a 2xx status, so an error reply
				// leaves an existing file untouched. The finally block closes the file even if
				// reading throws.
				FileOutputStream fileOutput = new FileOutputStream(file);
				try {
					InputStream inputStream = connection.getInputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// read returns -1 at end of stream. The loop copies at most 1024 bytes per
					// pass until then.
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
				} finally {
					fileOutput.close();
				}
				networkResult.setSucces(true);
				networkResult.setResultObj(file);
				networkResult.setResponseString(file.getAbsolutePath());
			} else if (responseCode == 401 && reLogin()) {
				return downloadFile(strUrl, allowAllSSL, file, updateCookieManager(cookieManager));
			} else {

				// A status with no body has no error stream; it reads as an empty body.
				InputStream errorStream = connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]);
				BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				reader.close();
				// The message comes from the JSON "error" key. A body that is not JSON, and an
				// empty error stream, both leave "" here, whereas parseError would return the raw
				// text.
				String error = "";
				try {
					JSONObject json = new JSONObject(stringBuilder.toString());
					error = json.optString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				networkResult.setErrorMessage(error);
				networkResult.setSucces(false);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			networkResult.setSucces(false);
		} catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				networkResult.setResponseCode(NetworkResult.SSL_ERROR);
			}
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			if ("No authentication challenges found".equals(e.getMessage()) || "Received authentication challenge is null".equals(e.getMessage())) {
				if (reLogin()) {
					return downloadFile(strUrl, allowAllSSL, file, updateCookieManager(cookieManager));
				}
			} else {
				networkResult.setErrorMessage(e.getLocalizedMessage());
				networkResult.setSucces(false);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return networkResult;
	}

	/**
	 * Same flow as downloadFile, but the target is created inside the directory at path. The file
	 * name comes from Utils.getFileNameIfFileExits, given that directory, the document's name and
	 * 1.
	 */
	protected synchronized NetworkResult<ArrayList<Document>> downloadFavoriteFile(String strUrl, Document document, String path, CookieManager cookieManager) {

		HttpURLConnection connection = null;
		NetworkResult networkResult = new NetworkResult();

		if (cookieManager != null) {
			CookieHandler.setDefault(cookieManager);
		}
		try {
			URL url = new URL(Uri.encode(strUrl, ALLOWED_URI_CHARS));

			if (strUrl.startsWith(HTTPS_PROTOCOL_PREFIX)) {
				connection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			connection.setRequestMethod(GET_REQUEST);
			connection.setDoInput(true);

			if (cookieManager != null) {
				String c = "";

				for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
					c += cookie.getName() + "=" + cookie.getValue() + ";";
				}

				connection.setRequestProperty("Cookie", c);
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			networkResult.setResponseCode(responseCode);

			if (responseCode >= 200 && responseCode <= 206) {
				File pathToGallery = new File(path);
				// Creates any missing directories along path. If the directory already exists,
				// this does nothing.
				pathToGallery.mkdirs();
				String name = document.getName();
				String fileName = Utils.getFileNameIfFileExits(pathToGallery, name, 1);
				File myFile = new File(pathToGallery, fileName);
				FileOutputStream fileOutput = new FileOutputStream(myFile);
				try {
					InputStream inputStream = connection.getInputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
				} finally {
					fileOutput.close();
				}
				networkResult.setSucces(true);
				networkResult.setResultObj(myFile);
				networkResult.setResponseString(myFile.getAbsolutePath());

			} else if (responseCode == 401 && reLogin()) {
				return downloadFavoriteFile(strUrl, document, path, updateCookieManager(cookieManager));
			} else {

				// A status with no body has no error stream; it reads as an empty body.
				InputStream errorStream = connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]);
				BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				reader.close();
				String error = "";
				try {
					JSONObject json = new JSONObject(stringBuilder.toString());
					error = json.optString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				networkResult.setErrorMessage(error);
				networkResult.setSucces(false);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			networkResult.setSucces(false);
		} catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				networkResult.setResponseCode(NetworkResult.SSL_ERROR);
			}
			e.printStackTrace();
			networkResult.setErrorMessage(e.getLocalizedMessage());
			if ("No authentication challenges found".equals(e.getMessage()) || "Received authentication challenge is null".equals(e.getMessage())) {
				if (reLogin()) {
					return downloadFavoriteFile(strUrl, document, path, updateCookieManager(cookieManager));
				}
			} else {
				networkResult.setErrorMessage(e.getLocalizedMessage());
				networkResult.setSucces(false);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return networkResult;
	}

	/**
	 * Homemade parsing of error responses.
	 *
	 * @param responseString response string
	 * @return error message, or the response string itself if it is not JSON
	 */
	private String parseError(String responseString) {
		// optString returns "" when the key is absent. Parsable JSON such as {"msg":"x"} therefore
		// yields "", while text that is not JSON, such as "Bad Gateway", is returned unchanged.
		try {
			JSONObject json = new JSONObject(responseString);
			return json.optString("error");
		} catch (JSONException e) {
			e.printStackTrace();
			return responseString;
		}
	}

	/**
	 * Inner, non-static class, so each instance is tied to the enclosing manager. The request
	 * methods create it as a raw type, which means T is not checked against what setResultObj
	 * receives.
	 */
	public class NetworkResult<T> {
		/**
		 * Negative codes cannot collide with HTTP statuses. Of these, only SSL_ERROR is assigned
		 * by this class.
		 */
		public static final int JSON_PARSE_ERROR = -100;
		public static final int FACEBOOK_LOGIN_ERROR = -200;
		public static final int PASSWORD_RECOVERY_ERROR = -300;
		public static final int LOCAL_FILE_ERROR = -400;
		public static final int SSL_ERROR = -500;

		/**
		 * Stays false unless a branch sets it to true, so any path that never calls setSucces
		 * reports failure.
		 */
		private boolean isSucces = false;
		/**
		 * -1 means no status was received, as with a malformed URL or a connection that failed
		 * before getResponseCode.
		 */
		private int responseCode = -1;
		/**
		 * Holds the body text for requests, or the saved file's absolute path for downloads.
		 */
		private String responseString = "";
		private String errorMessage = "";
		/**
		 * Holds a File after a download, or the Set-Cookie header value after a 307 from
		 * sendRequestWithoutRelogin. Otherwise it stays null.
		 */
		private T resultObj = null;

		public boolean isSucces() {
			return isSucces;
		}

		public void setSucces(boolean isSucces) {
			this.isSucces = isSucces;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}

		public String getResponseString() {
			return responseString;
		}

		public void setResponseString(String responseString) {
			this.responseString = responseString;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public T getResultObj() {
			return resultObj;
		}

		public void setResultObj(T resultObj) {
			this.resultObj = resultObj;
		}

	}
}
