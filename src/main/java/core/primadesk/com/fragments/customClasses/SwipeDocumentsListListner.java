package core.primadesk.com.fragments.customClasses;

import core.primadesk.com.models.Document;

import java.util.ArrayList;

/**
 * The actions on documents: from a row's swipe actions, the selection bar, or a tap.
 */
public interface SwipeDocumentsListListner {
    void deleteDocuments(ArrayList<Document> documents);

    void copyDocuments(ArrayList<Document> documents);

    void addToFavorites(ArrayList<Document> documents);

    void shareDocuments(ArrayList<Document> documents, boolean isLocal);

    void onDocumentItemClick(Document document);
}
