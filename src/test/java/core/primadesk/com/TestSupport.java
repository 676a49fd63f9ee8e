/*
 * Provides shared test scaffolding: one lazily started StorServer per JVM, and a reset that nulls
 * the app's singleton fields by reflection and points the network manager at that server. Blocking
 * helpers call ValtarenNetworkManager and wait on an Answer queue for the reply. Tests call
 * newProcess first, then usually signUp; the account, upload and listing helpers act for that
 * signed-in user. UI waits go through idleUntil, which pumps Robolectric's main looper and polls a
 * condition, and the toast, dialog and started-activity waits build on it.
 */
package core.primadesk.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;

import android.os.Environment;

import core.primadesk.com.localfiles.SDFileService;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storserver.StorServer;

/**
 * What the tests share: the server replacement, fresh singletons for each test's new application,
 * and waiting for answers that come from the network thread.
 */
public final class TestSupport {

    /**
     * Started on first use and never stopped or reset here, so every test in the JVM shares its
     * users, accounts, e-mails and shares.
     */
    private static StorServer server;

    private TestSupport() {
    }

    /**
     * Synchronized so that two callers can't start two servers; storage goes to a new temporary
     * directory.
     */
    public static synchronized StorServer server() throws Exception {
        if (server == null) {
            server = StorServer.start(0, Files.createTempDirectory("stor").toFile(), false);
        }
        return server;
    }

    /**
     * Forgets the app's singletons, as a new process would, and points the app at the server.
     */
    public static void newProcess() throws Exception {
        // Each entry is "class#field", split at the #; a renamed class or field makes
        // Class.forName or getDeclaredField throw and fails setup.
        for (String name : new String[]{"core.primadesk.com.user.UserMgr#instance", "core.primadesk.com.datebase.PDFileDao#instance",
                "core.primadesk.com.utils.CopyPasteManager#sharedManager", "core.primadesk.com.sync.SyncManager#syncFavoritiesManager"}) {
            Field field = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
            field.setAccessible(true);
            // A static field takes null as the receiver; setting it to null drops the instance
            // left over from the previous test.
            field.set(null, null);
        }
        // The server() call also starts the server on the first test that runs.
        ValtarenNetworkManager.setUrl(server().url());
    }

    /**
     * Registers a new user with the password "secret", which signs it in.
     *
     * @return its e-mail
     */
    public static String signUp() throws Exception {
        // A random address keeps each sign-up unique on the shared server.
        String email = UUID.randomUUID() + "@example.com";
        Answer<Object> registered = new Answer<Object>();
        ValtarenNetworkManager.getInstanceSharedManager().register("Ann", "Smith", email, "secret", registered);
        // Blocks for the network reply; a failed registration fails the test here rather than in a
        // later step.
        if (!registered.take().isSucces()) {
            throw new AssertionError("registration failed");
        }
        return email;
    }

    /**
     * A listener without an activity, answered on the network thread, that take() waits for.
     */
    public static class Answer<T> extends ResponseListener<T> {
        /**
         * An unbounded queue keeps every reply in arrival order, and each take() consumes exactly
         * one.
         */
        private final BlockingQueue<NetworkManager.NetworkResult<T>> results = new LinkedBlockingQueue<NetworkManager.NetworkResult<T>>();

        @Override
        public void onResponse(NetworkManager.NetworkResult<T> response) {
            // Runs on the network thread; the queue hands the result over to the waiting test
            // thread.
            results.add(response);
        }

        public NetworkManager.NetworkResult<T> take() throws InterruptedException {
            // Waits at most 20 seconds; a missing reply becomes an AssertionError instead of a
            // hang.
            NetworkManager.NetworkResult<T> result = results.poll(20, TimeUnit.SECONDS);
            if (result == null) {
                throw new AssertionError("no answer");
            }
            return result;
        }
    }

    /**
     * Runs the main looper (where answers to activities arrive) until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The budget is 20 seconds of wall-clock time, measured from the call.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round first runs everything queued on the main looper, so a condition that is
            // already true passes after one round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so the condition gets one last try even after the
            // deadline has passed.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets network threads post their answers before the next round.
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the activity to start another one.
     *
     * @return the started activity's class name
     */
    public static String nextStarted(Activity activity) throws InterruptedException {
        // A one-element array, because a lambda can't assign a local; getNextStartedActivity
        // removes the intent from the shadow's queue, so the one seen must be kept.
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /**
     * Waits for a toast with the text.
     */
    public static void toastShows(String text) throws InterruptedException {
        // Only the latest toast is compared: an older matching toast that another has since
        // replaced won't count, while the same text still showing from an earlier step passes at
        // once.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for an alert dialog (not a progress dialog) to show.
     */
    public static AlertDialog shownAlert() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; the dialog must also
        // be showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static ArrayList<DocumentAccount> accounts() throws InterruptedException {
        Answer<ArrayList<DocumentAccount>> accounts = new Answer<ArrayList<DocumentAccount>>();
        // Asks the server for the signed-in user's accounts and returns them in the order it lists
        // them, which callers index by position.
        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, accounts);
        return accounts.take().getResultObj();
    }

    public static DocumentAccount addAccount(int providerId) throws InterruptedException {
        Answer<DocumentAccount> added = new Answer<DocumentAccount>();
        ValtarenNetworkManager.getInstanceSharedManager().addProvider(providerId, "", added);
        return added.take().getResultObj();
    }

    public static void createFolder(String parentPath, String name) throws InterruptedException {
        Answer<Object> created = new Answer<Object>();
        // The parent folder is passed as a Document built from its path alone.
        ValtarenNetworkManager.getInstanceSharedManager().createFolder(name, new Document(parentPath), created);
        assertTrue(created.take().isSucces());
    }

    public static void upload(String folderPath, String name, String content) throws Exception {
        // The local copy goes to external storage under upload/ with the given name, and is
        // deleted once the upload has succeeded.
        File file = writeFile(new File(Environment.getExternalStorageDirectory(), "upload/" + name), content);
        Answer<Object> uploaded = new Answer<Object>();
        // folderPath is passed on as given; the callers in these tests end it with a slash.
        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(SDFileService.createDocFromFile(file), folderPath, uploaded);
        assertTrue(uploaded.take().isSucces());
        file.delete();
    }

    public static List<String> remoteNames(String path) {
        try {
            // Wraps InterruptedException in an AssertionError so this can run inside
            // BooleanSupplier lambdas, which can't throw checked exceptions.
            Answer<ArrayList<Document>> listing = new Answer<ArrayList<Document>>();
            ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInFolder(new Document(path), listing);
            List<String> names = new ArrayList<String>();
            for (Document document : listing.take().getResultObj()) {
                names.add(document.getName());
            }
            return names;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static ContentProvider answering(String value) {
        return new Answering(value);
    }

    /**
     * A content provider whose every query answers one row with the value.
     */
    public static class Answering extends ContentProvider {
        private final String value;

        public Answering(String value) {
            this.value = value;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the URI and selection; the cursor's columns are the caller's projection, and
            // MatrixCursor rejects a row of another length, so the projection must have exactly
            // one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{value});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods do nothing: no type, no insert, and zero rows deleted or
            // updated.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static File writeFile(File file, String content) throws Exception {
        // Creates any missing parent folders; Files.write then creates or truncates the file and
        // writes the text as UTF-8.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }
}
