/*
 * Wraps the user's JSON object and reads the email and first name out of it; toString gives the
 * JSON text back.
 */
package core.primadesk.com.user;

import org.json.JSONObject;

/**
 * The signed-in user as the stor API describes it.
 */
public class UserInfo {

    private final JSONObject json;

    public UserInfo(JSONObject json) {
        this.json = json;
    }

    public String getEmail() {
        // A missing key gives an empty string instead of throwing.
        return json.optString("email");
    }

    public String getFirstName() {
        return json.optString("firstName");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
