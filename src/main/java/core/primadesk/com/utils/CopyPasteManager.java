/*
 * Keeps one process-wide list of documents. The setter stores a copy of the list it is given, the
 * getter hands out a fresh copy, and clearing the list empties it until the next set.
 */
package core.primadesk.com.utils;

import core.primadesk.com.models.Document;

import java.util.ArrayList;

/**
 * The app's clipboard: the documents copied (or handed in by another app) until they are pasted.
 */
public class CopyPasteManager {

    private static CopyPasteManager sharedManager;

    private ArrayList<Document> copiedDocuments = new ArrayList<Document>();

    public static synchronized CopyPasteManager getInstanceSharedManager() {
        if (sharedManager == null) {
            sharedManager = new CopyPasteManager();
        }
        return sharedManager;
    }

    public void setCopiedDocuments(ArrayList<Document> documents) {
        // The list is copied, so later changes to the caller's list don't reach the clipboard.
        copiedDocuments = new ArrayList<Document>(documents);
    }

    public ArrayList<Document> getCopiedDocuments() {
        // Callers get a list of their own, so changing it leaves the stored documents as they are.
        return new ArrayList<Document>(copiedDocuments);
    }

    public void deleteCopiedDocuments() {
        copiedDocuments.clear();
    }

    public int getCopiedDocumentsCount() {
        return copiedDocuments.size();
    }

    public boolean isEmpty() {
        return copiedDocuments.isEmpty();
    }
}
