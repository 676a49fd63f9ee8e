package core.primadesk.com.sync;

import static core.primadesk.com.TestSupport.accounts;
import static core.primadesk.com.TestSupport.remoteNames;
import static core.primadesk.com.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.FileObserver;

import com.valtaren.primadeskenterprise.activities.HomeActivity;
import com.valtaren.primadeskenterprise.activities.WelcomeActivity;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private final File favorites = new File(ValtarenNetworkManager.FAVORIATES_DOCUMENT_FOLDER);
    private DocumentAccount myDocuments;
    private DocumentAccount favoritesAccount;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        favoritesAccount = accounts().get(1);
        myDocuments = accounts().get(2);
        favorites.mkdirs();
        for (File file : favorites.listFiles()) {
            file.delete();
        }
    }

    @Test
    public void autoSyncStartStartsTheSyncAndTheFileWatcher() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).edit().putBoolean("AUTOSYNC", true).apply();
        TestSupport.newProcess();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        assertEquals(SyncService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(FileService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadsNewFavoritesAndUploadsTheEditsThatTheWatcherRecords() throws Exception {
        File local = favorite("a.txt", "server text");
        Robolectric.buildService(FileService.class).create();
        FileService.observer.stopWatching();
        Files.write(local.toPath(), "edited here".getBytes("UTF-8"));
        local.setLastModified(System.currentTimeMillis() + 5000);
        fire("a.txt", FileObserver.ACCESS, FileObserver.MODIFY, FileObserver.CLOSE_WRITE);

        SyncManager.getInstance().syncFavorities();
        TestSupport.idleUntil(() -> "edited here".equals(serverContent("a.txt")));
    }

    @Test
    public void watcherMarksNothingDeletedForAnotherFilesEventsOrAFileSavedAnew() throws Exception {
        File local = favorite("a.txt", "a");
        Robolectric.buildService(FileService.class).create();
        FileService.observer.stopWatching();
        fire("a.txt", FileObserver.ACCESS);
        fire("x.tmp", FileObserver.DELETE, FileObserver.CLOSE_WRITE);
        fire("a.txt", FileObserver.DELETE, FileObserver.CREATE, FileObserver.MODIFY, FileObserver.CLOSE_WRITE);

        assertFalse(PDFileDao.getInstance().getPDFileByPath(local.getAbsolutePath()).wasDeleted());
    }

    @Test
    public void newerServerCopyReplacesTheLocalOne() throws Exception {
        File local = favorite("a.txt", "old");
        Thread.sleep(1100);
        upload(myDocuments.getFullPath() + "/", "a.txt", "newer on the server");

        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> "newer on the server".equals(content(local)));
    }

    @Test
    public void deletedLocalFileIsDeletedOnTheServerThenLocally() throws Exception {
        favorite("a.txt", "a").delete();

        SyncManager.getInstance().syncFavorities();
        TestSupport.idleUntil(() -> remoteNames(favoritesAccount.getFullPath()).isEmpty() && PDFileDao.getInstance().queryForAll().isEmpty());
    }

    @Test
    public void localRecordWithoutAServerMatchIsDroppedAndANewFavoriteFetchedWhateverTheCounts() throws Exception {
        favorite("a.txt", "a");
        File b = favorite("b.txt", "b");
        Answer<ArrayList<Document>> listing = new Answer<ArrayList<Document>>();
        ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(favoritesAccount, listing);
        ArrayList<Document> unfavorite = new ArrayList<Document>();
        for (Document document : listing.take().getResultObj()) {
            if (document.getName().equals("b.txt")) {
                unfavorite.add(document);
            }
        }
        Answer<ArrayList<Document>> deleted = new Answer<ArrayList<Document>>();
        ValtarenNetworkManager.getInstanceSharedManager().deleteDocuments(unfavorite, deleted);
        deleted.take();
        upload(myDocuments.getFullPath() + "/", "c.txt", "c");
        Answer<Object> added = new Answer<Object>();
        ValtarenNetworkManager.getInstanceSharedManager().addDocumentsTofavorites(new ArrayList<Document>(Arrays.asList(new Document(myDocuments.getFullPath() + "/c.txt"))), "", added);
        added.take();

        SyncManager.getInstance().syncFavorities();
        TestSupport.idleUntil(() -> !b.exists() && new File(favorites, "c.txt").exists() && PDFileDao.getInstance().queryForAll().size() == 2);
        assertEquals(Arrays.asList("a.txt", "c.txt"), Arrays.stream(favorites.list()).sorted().collect(Collectors.toList()));
    }

    /**
     * Uploads the file, makes it a favorite and syncs until its copy is here.
     */
    private File favorite(String name, String text) throws Exception {
        upload(myDocuments.getFullPath() + "/", name, text);
        Document document = new Document(myDocuments.getFullPath() + "/" + name);
        Answer<Object> added = new Answer<Object>();
        ValtarenNetworkManager.getInstanceSharedManager().addDocumentsTofavorites(new ArrayList<Document>(Arrays.asList(document)), "", added);
        added.take();
        File local = new File(favorites, name);
        SyncManager.getInstance().syncFavorities();
        TestSupport.idleUntil(() -> text.equals(content(local)) && PDFileDao.getInstance().getPDFileByPath(local.getAbsolutePath()) != null);
        return local;
    }

    private static void fire(String name, int... events) {
        for (int event : events) {
            FileService.observer.onEvent(event, name);
        }
    }

    private static String content(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private String serverContent(String name) {
        try {
            Answer<Object> download = new Answer<Object>();
            ValtarenNetworkManager.getInstanceSharedManager().downloadDocument(new Document(myDocuments.getFullPath() + "/" + name), "/check", download);
            return content((File) download.take().getResultObj());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
