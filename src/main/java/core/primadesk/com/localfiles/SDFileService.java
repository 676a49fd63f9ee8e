package core.primadesk.com.localfiles;

import core.primadesk.com.models.Document;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Lists the device's local storage as documents.
 */
public class SDFileService {

    private static SDFileService instance;

    public static synchronized SDFileService getInstance() {
        if (instance == null) {
            instance = new SDFileService();
        }
        return instance;
    }

    public static Document createDocFromFile(File file) {
        return new Document(file, file.isDirectory() ? null : URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * @return the documents in the local folder, none when it can't be read
     */
    public ArrayList<Document> getFolder(String path) {
        ArrayList<Document> documents = new ArrayList<Document>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                documents.add(createDocFromFile(file));
            }
        }
        return documents;
    }
}
