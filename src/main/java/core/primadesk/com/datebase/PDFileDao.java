/*
 * Wraps one ORMLite Dao for PDFile behind a lazily built singleton that opens the database through
 * the application context, so PrimadeskCoreApplication.onCreate must have run first. Read and
 * write methods catch SQLException, print it, and fall back to null, an empty list or no change.
 * Only createOrUpdate passes the exception on to its caller.
 */
package core.primadesk.com.datebase;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.datebase.model.PDFile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDFile table: the favorites kept on the device for the sync.
 */
public class PDFileDao {

    private static PDFileDao instance;

    private final Dao<PDFile, Long> dao;

    private PDFileDao() {
        try {
            // A failure here leaves no usable DAO, so it is rethrown unchecked; instance stays
            // null and the next getInstance tries again.
            dao = new DatabaseHelper().getDao(PDFile.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that two threads cannot build two helpers on the first call.
     */
    public static synchronized PDFileDao getInstance() {
        if (instance == null) {
            instance = new PDFileDao();
        }
        return instance;
    }

    /**
     * @return the record of the local file path, or null
     */
    public PDFile getPDFileByPath(String localPath) {
        try {
            List<PDFile> files = dao.queryForEq("localPath", localPath);
            // The column is indexed but not unique, so with several matching rows the first one
            // returned is used.
            return files.isEmpty() ? null : files.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void save(PDFile file) {
        try {
            // ORMLite inserts when the id is new and otherwise updates the row with that id.
            createOrUpdate(file);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdate(PDFile file) throws SQLException {
        dao.createOrUpdate(file);
    }

    public void delete(PDFile file) {
        try {
            dao.delete(file);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<PDFile> queryForAll() {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<PDFile>();
        }
    }

    public void deleteTable() {
        try {
            // Deletes every row but keeps the table, so later saves work without recreating it.
            TableUtils.clearTable(dao.getConnectionSource(), PDFile.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static class DatabaseHelper extends OrmLiteSqliteOpenHelper {

        DatabaseHelper() {
            // Opens the database file "primadesk.db" at schema version 1; onCreate builds the
            // PDFile table the first time the file is made.
            super(PrimadeskCoreApplication.getAppContext(), "primadesk.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, PDFile.class);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }
}
