/*
 * Reconciles the favorites records in the local database with the documents in the user's
 * favorites account on the server. syncFavorities starts a thread that fetches the document
 * accounts; for each qualifying account it snapshots the local records, marking records deleted
 * when their files are missing, and then fetches that account's documents. mergeFiles pairs server
 * documents with local records by favorite id against record id. validateFile then uploads,
 * downloads or deletes each pair, using the wasDeleted flag and updated local date that
 * FileService writes. Each network step continues inside a response listener, and per-file
 * operations are started without waiting for one another.
 */
package core.primadesk.com.sync;

import android.support.annotation.Nullable;

import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.datebase.model.PDFile;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide singleton; the instance holds no state of its own, so all sync data lives in
 * PDFileDao and on the server.
 */
public class SyncManager {

    private static SyncManager syncFavoritiesManager = null;

    /**
     * Created on first call without locking.
     */
    public static SyncManager getInstance() {
        if (syncFavoritiesManager == null) {
            syncFavoritiesManager = new SyncManager();
        }
        return syncFavoritiesManager;
    }

    /**
     * Core method is to implement full synchronization of Favorite files local->server
     */
    public void syncFavorities(){
        new Thread(new Runnable(){
            public void run() {
                getUserAccountProviders();
            }
        }).start();
    }

    /**
     * Request to stor API to get all User Account Providers
     */
    private void getUserAccountProviders(){

        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>() {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> response) {
                // A null, empty or failed response ends the pass without any local or server
                // change.
                if (response != null && response.getResultObj() != null && response.isSucces()){
                    for (DocumentAccount documentAccount: response.getResultObj()) {
                        // Only accounts whose unique provider id is 166 are synced, and each
                        // matching account starts its own fetch and merge.
                        if (documentAccount.getUniqueProviderId() == 166) {
                            getFavoritesDocs(documentAccount);
                        }
                    }
                }
            }
        });

    }

    /**
     * Initiate request to stor API to get all files from Favorities folder
     * @param documentAccount document account favorities
     */
    private void getFavoritesDocs(final DocumentAccount documentAccount){
        // The local snapshot is taken before the server request is sent, so mergeFiles compares
        // against the records as they stood at that moment.
        final List<PDFile> localFiles = getLocalFiles();
        ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(documentAccount, new ResponseListener<ArrayList<Document>>() {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                if (response != null && response.getResultObj() != null && response.isSucces()){
                    mergeFiles(localFiles, response.getResultObj());
                }
            }
        });
    }

    /**
     * @return list of local files from Favorities folder
     */
    @Nullable
    private List<PDFile> getLocalFiles() {
        // Returns null when there are no records. Otherwise each record whose local file no longer
        // exists is saved with wasDeleted set, and the table is re-queried so the returned list
        // carries those flags. validateFile then deletes those documents from the server.
        List<PDFile> localFiles = PDFileDao.getInstance().queryForAll();
        if (localFiles != null && localFiles.size() > 0) {
            //update local database. If local file is missing, its record is marked as deleted
            for (PDFile pdFile : localFiles) {
                File file = new File(pdFile.getLocalPath());
                if (!file.exists()) {
                    pdFile.setWasDeleted(true);
                    PDFileDao.getInstance().save(pdFile);
                }
            }
            localFiles = PDFileDao.getInstance().queryForAll();
        } else {
            localFiles = null;
        }
        return localFiles;
    }

    /**
     * Request to stor API to download file from server
     * @param document metadata
     */
    private void downloadDocument(final Document document){
        // The record is keyed by the path returned in the response: an existing record for that
        // path is reused, so createOrUpdate updates it instead of adding a duplicate. A database
        // error is only printed.
        Utils.writeToLogFile("SyncManager", "downloadDocument Name = " + document.getName() + " path = " + document.getFullPath());
        ValtarenNetworkManager.getInstanceSharedManager().downloadFavoriteDocument(document, ValtarenNetworkManager.FAVORIATES_DOCUMENT_FOLDER, new ResponseListener() {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                Utils.writeToLogFile("SyncManager", "downloadDocument onResponse = " + response.isSucces() + " response.getResultObj = " + response.getResultObj());
                if (response.getResultObj() != null && response.isSucces()) {
                    try {
                        String path = response.getResponseString();
                        PDFile pdFile = PDFileDao.getInstance().getPDFileByPath(path);
                        if (pdFile == null) {
                            pdFile = new PDFile(document, path);
                        }
                        PDFileDao.getInstance().createOrUpdate(pdFile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Request to stor API to upload file to server and update it metadata locally
     * @param file to upload
     */
    private void uploadDocument(final PDFile file){
        Utils.writeToLogFile("SyncManager", "uploadDocument Name = " + file.getName() + " path = " + file.getPath());
        // The server target is the stored path minus its last three characters; for a 12-character
        // path, the first 9 are kept.
        final String uploadPath = file.getPath().substring(0, file.getPath().length() - 3);
        ValtarenNetworkManager.getInstanceSharedManager().uploadFavoriteDocument(file.getLocalPath(), uploadPath, new ResponseListener() {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (response != null && response.isSucces()) {
                    Utils.writeToLogFile("SyncManager", "upload file " + response.isSucces());
                    // The info lookup uses the path minus its first three and last three
                    // characters; for a 10-character path, characters 3 to 6 remain.
                    final String path = file.getPath().substring(3, file.getPath().length() - 3);
                    ValtarenNetworkManager.getInstanceSharedManager().getFileInfo(path, new ResponseListener() {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult response) {
                            if (response != null && response.isSucces()) {
                                Document documentFromServer = (Document) response.getResultObj();
                                if (documentFromServer != null) {
                                    Utils.writeToLogFile("SyncManager", "getFileInfo updateDate = " + documentFromServer.getDateString());
                                    // Both dates take the server's date string, so the next pass
                                    // finds local and server dates equal and leaves this pair
                                    // alone.
                                    file.setUpdatedDate(documentFromServer.getDateString());
                                    file.setUpdatedLocalDate(documentFromServer.getDateString());
                                    PDFileDao.getInstance().save(file);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * @param file to delete from local database and local Favorites Folder
     * @return - whether the local file was deleted
     */
    private boolean deleteLocalFile(PDFile file) {
        Utils.writeToLogFile("SyncManager", "deleteLocalFile:" + file.getName());
        PDFileDao.getInstance().delete(file);
        File localFile = new File(file.getLocalPath());
        return localFile.delete();
    }

    /**
     * Core method is comparing local and server pool of files and implementing upload/download/delete
     * @param localFiles - local pool
     * @param serverFiles - server pool
     */
    private void mergeFiles(List<PDFile> localFiles, List<Document> serverFiles) {
        int localFilesSize = 0;
        int serverFilesSize = 0;
        if (localFiles != null) {
            localFilesSize = localFiles.size();
        }
        if (serverFiles != null) {
            serverFilesSize = serverFiles.size();
        }
        Utils.writeToLogFile("SyncManager", "mergeFiles localFilesSize = " + localFilesSize + " serverFilesSize = " + serverFilesSize);
        if ((localFiles == null && serverFiles != null) || (localFiles != null && localFiles.size() == 0 && serverFiles != null)) {
            for (Document document : serverFiles) {
                downloadDocument(document);
            }
        } else if (serverFiles != null) {
            boolean isExists = false;
            // Both lists are walked, whatever their sizes: the server list validates the matched
            // pairs and downloads unmatched documents, then the local list deletes unmatched local
            // files.
            for (Document serverdoc : serverFiles) {
                isExists = false;
                for (PDFile localFile : localFiles) {
                    if (serverdoc.getFavoriteId() == localFile.getId()) {
                        isExists = true;
                        validateFile(serverdoc, localFile);
                        break;
                    }
                }
                if (!isExists) {
                    downloadDocument(serverdoc);
                }
            }
            for (PDFile localFile : localFiles) {
                isExists = false;
                for (Document serverdoc : serverFiles) {
                    if (serverdoc.getFavoriteId() == localFile.getId()) {
                        isExists = true;
                        break;
                    }
                }
                if (!isExists) {
                    deleteLocalFile(localFile);
                }
            }

        }
    }

    /**
     * Resolves a matched local/server pair.
     * If the local file was marked deleted, it is deleted from the server and then locally.
     * Otherwise the modified dates are compared to upload the local copy or re-download the server copy.
     * @param serverdoc - server metadata
     * @param localFile - local record
     */
    private void validateFile(final Document serverdoc, final PDFile localFile) {
        // Both dates are taken as milliseconds; for example, local 10:05 against server 10:00
        // uploads the local copy, and local 09:55 replaces it with the server copy.
        long serverDate = serverdoc.getFullDate().getTime();
        long localDate = Utils.getFullDate(localFile.getUpdatedLocalDate()).getTime();
        Utils.writeToLogFile("SyncManager", "serverdoc: " + serverdoc.getFullPath() + " date: "  + new Date(localDate).toString() + "\n localfile: " + localFile.getPath());
        if (localFile.wasDeleted()) {
            Document document = new Document(localFile.getPath());
            ArrayList<Document> documents = new ArrayList<>();
            documents.add(document);
            ValtarenNetworkManager.getInstanceSharedManager().deleteDocuments(documents, new ResponseListener<ArrayList<Document>>() {
                @Override
                public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                    if (response.isSucces()) {
                        deleteLocalFile(localFile);
                    }
                }
            });
        } else if (serverdoc.getFullPath().equals(localFile.getPath())) {
            if (localDate > serverDate) {
                uploadDocument(localFile);
            } else if (localDate < serverDate) {
                // The local record and file are removed at once, while the download finishes later
                // and recreates the record under the returned path.
                deleteLocalFile(localFile);
                downloadDocument(serverdoc);
            }
        } else {
            deleteLocalFile(localFile);
            downloadDocument(serverdoc);
        }
    }



}
