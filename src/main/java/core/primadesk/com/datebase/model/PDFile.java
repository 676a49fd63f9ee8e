/*
 * Maps one row of the PDFile table for ORMLite. The public constructor copies a favorite
 * document's fields, and the setters let the sync record newer dates and a deletion mark.
 */
package core.primadesk.com.datebase.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import core.primadesk.com.models.Document;

/**
 * The local record of a favorite document: its id is the server's favorite id, path is the
 * document's server path and localPath where its copy lies.
 */
@DatabaseTable(tableName = "PDFile")
public class PDFile {

    /**
     * This is the primary key, so createOrUpdate and delete match rows by favorite id.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String path;
    /**
     * Indexed because getPDFileByPath looks rows up by this column.
     */
    @DatabaseField(index = true)
    private String localPath;
    @DatabaseField
    private String updatedDate;
    @DatabaseField
    private String updatedLocalDate;
    /**
     * Starts false for a new record, since the public constructor leaves it unset.
     */
    @DatabaseField
    private boolean wasDeleted;

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows.
     */
    PDFile() {
        // for ORMLite
    }

    public PDFile(Document document, String localPath) {
        this.id = document.getFavoriteId();
        this.name = document.getName();
        this.path = document.getFullPath();
        this.localPath = localPath;
        // Both dates start equal to the document's date string and can drift apart later through
        // the two setters.
        this.updatedDate = document.getDateString();
        this.updatedLocalDate = document.getDateString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getUpdatedLocalDate() {
        return updatedLocalDate;
    }

    public void setUpdatedLocalDate(String updatedLocalDate) {
        this.updatedLocalDate = updatedLocalDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public boolean wasDeleted() {
        return wasDeleted;
    }

    public void setWasDeleted(boolean wasDeleted) {
        this.wasDeleted = wasDeleted;
    }
}
