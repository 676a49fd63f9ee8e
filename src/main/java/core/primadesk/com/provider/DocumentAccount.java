/*
 * Value object for one storage account or addable provider. It is built from the server's JSON,
 * from its three fields, or back from a Parcel when passed between Android components. The getters
 * only return the stored fields.
 */
package core.primadesk.com.provider;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A storage account of the user (or a provider that can be added). Its full path is the root of
 * its documents on the server.
 */
public class DocumentAccount implements Parcelable {

    /**
     * Stays 0 for accounts made with the three-field constructor.
     */
    private int id;
    private int uniqueProviderId;
    private String displayName;
    private String fullPath;

    public DocumentAccount(int uniqueProviderId, String displayName, String fullPath) {
        this.uniqueProviderId = uniqueProviderId;
        this.displayName = displayName;
        this.fullPath = fullPath;
    }

    public DocumentAccount(JSONObject json) {
        // The opt getters never throw: a missing key gives 0 for numbers and "" for strings.
        id = json.optInt("id");
        uniqueProviderId = json.optInt("providerId");
        displayName = json.optString("name");
        fullPath = json.optString("path");
    }

    /**
     * @return the server's id of the account
     */
    public int getId() {
        return id;
    }

    public int getUniqueProviderId() {
        return uniqueProviderId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullPath() {
        return fullPath;
    }

    @Override
    public String toString() {
        // Lets any place that turns the account into text show its name.
        return displayName;
    }

    /**
     * Must read in the order writeToParcel writes: id, provider id, name, then path. Changing one
     * side alone shifts every field.
     */
    protected DocumentAccount(Parcel in) {
        id = in.readInt();
        uniqueProviderId = in.readInt();
        displayName = in.readString();
        fullPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(uniqueProviderId);
        dest.writeString(displayName);
        dest.writeString(fullPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DocumentAccount> CREATOR = new Creator<DocumentAccount>() {
        @Override
        public DocumentAccount createFromParcel(Parcel in) {
            return new DocumentAccount(in);
        }

        @Override
        public DocumentAccount[] newArray(int size) {
            return new DocumentAccount[size];
        }
    };
}
