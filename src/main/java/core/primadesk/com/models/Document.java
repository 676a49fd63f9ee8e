/*
 * Holds one file or folder entry, built three ways: from a path alone, from a server JSON object,
 * or from a local File. The File form also marks the entry local and takes its size and date from
 * the file system. Static comparators sort lists by date, name or size, and Parcelable support
 * lets instances pass between components. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so any new field must go into both at the same position.
 */
package core.primadesk.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import core.primadesk.com.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * A file or folder, either on the server (as the stor API describes it) or in local storage.
 */
public class Document implements Parcelable {

    private String name;
    private String fullPath;
    private String mimeType;
    private boolean isFolder;
    private boolean isLocal;
    private boolean isReadOnly;
    private int uniqueProviderId;
    private long size;
    private String dateString;
    private long favoriteId;
    private String ndocurl;
    private String xenAppURI;
    private String pathToUpload;

    public Document(String fullPath) {
        this.fullPath = fullPath;
        // The name is everything after the last '/': "/sdcard/Docs/a.pdf" gives "a.pdf"; with no
        // slash, lastIndexOf is -1 and the whole path becomes the name.
        this.name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    public Document(JSONObject json) {
        // A missing name, path or date gives an empty string. A missing mimeType, ndocurl or
        // xenAppUri stays null through its explicit fallback. Number and boolean fields default to
        // 0 and false.
        name = json.optString("name");
        fullPath = json.optString("path");
        mimeType = json.optString("mimeType", null);
        isFolder = json.optBoolean("folder");
        isReadOnly = json.optBoolean("readOnly");
        uniqueProviderId = json.optInt("providerId");
        size = json.optLong("size");
        dateString = json.optString("date");
        favoriteId = json.optLong("favoriteId");
        ndocurl = json.optString("ndocurl", null);
        xenAppURI = json.optString("xenAppUri", null);
    }

    public Document(File file, String mimeType) {
        // Delegates to the path constructor, so the name follows the same last-slash rule.
        this(file.getAbsolutePath());
        this.mimeType = mimeType;
        isFolder = file.isDirectory();
        isLocal = true;
        size = file.length();
        // The date is stored as a formatted string, like server entries, so getFullDate parses
        // both kinds through Utils.
        dateString = Utils.getStringFullDate(new Date(file.lastModified()));
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public int getUniqueProviderId() {
        return uniqueProviderId;
    }

    public String getXenAppURI() {
        return xenAppURI;
    }

    public String getNdocurl() {
        return ndocurl;
    }

    public String getPathToUpload() {
        return pathToUpload;
    }

    public void setPathToUpload(String pathToUpload) {
        this.pathToUpload = pathToUpload;
    }

    public long getFavoriteId() {
        return favoriteId;
    }

    public String getDateString() {
        return dateString;
    }

    public Date getFullDate() {
        return Utils.getFullDate(dateString);
    }

    /**
     * Changes the given documents in place and returns the same list.
     */
    public static ArrayList<Document> setFilesToLocal(ArrayList<Document> documents, boolean isLocal) {
        for (Document document : documents) {
            document.isLocal = isLocal;
        }
        return documents;
    }

    public static final Comparator<Document> dateComparator = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            // Compares the date strings as text, so the order follows time only where the format
            // sorts that way; String.valueOf turns a null date into "null" instead of throwing.
            return String.valueOf(lhs.dateString).compareTo(String.valueOf(rhs.dateString));
        }
    };

    public static final Comparator<Document> SD_DateComparator = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            // Reads the file system on every comparison, so it fits local entries; a missing file
            // has lastModified 0 and sorts first.
            return Long.compare(new File(lhs.fullPath).lastModified(), new File(rhs.fullPath).lastModified());
        }
    };

    public static final Comparator<Document> fullDateComparator = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            // Compares parsed dates, which requires Utils.getFullDate to return a non-null Date
            // for both entries.
            return lhs.getFullDate().compareTo(rhs.getFullDate());
        }
    };

    public static final Comparator<Document> nameComparator = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            // Case-insensitive, so "b.txt" and "B.txt" compare equal.
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    };

    public static final Comparator<Document> sizeComparator = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            // Long.compare gives the sign directly, without the overflow that subtracting the
            // sizes and casting to int could cause.
            return Long.compare(lhs.size, rhs.size);
        }
    };

    protected Document(Parcel in) {
        name = in.readString();
        fullPath = in.readString();
        mimeType = in.readString();
        // Booleans travel as single bytes: 1 for true, 0 for false.
        isFolder = in.readByte() != 0;
        isLocal = in.readByte() != 0;
        isReadOnly = in.readByte() != 0;
        uniqueProviderId = in.readInt();
        size = in.readLong();
        dateString = in.readString();
        favoriteId = in.readLong();
        ndocurl = in.readString();
        xenAppURI = in.readString();
        pathToUpload = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fullPath);
        dest.writeString(mimeType);
        dest.writeByte((byte) (isFolder ? 1 : 0));
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeByte((byte) (isReadOnly ? 1 : 0));
        dest.writeInt(uniqueProviderId);
        dest.writeLong(size);
        dest.writeString(dateString);
        dest.writeLong(favoriteId);
        dest.writeString(ndocurl);
        dest.writeString(xenAppURI);
        dest.writeString(pathToUpload);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * The Parcelable framework looks up this static CREATOR field to rebuild instances and arrays.
     */
    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
