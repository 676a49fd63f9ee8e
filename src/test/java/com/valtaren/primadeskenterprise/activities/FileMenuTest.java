/*
 * Drives the file menu of DocumentsActivity under Robolectric. Each test waits for a listing to
 * show a file, taps it, checks which menu items are offered, and picks one. It then checks what
 * followed: the intent that was started, a toast, a local copy of the file, or the listing on the
 * server. setUp starts a fresh process, signs a user up, uploads note.txt holding "first draft"
 * into one account and opens that account. choose and startedForResult hold the tap-and-wait
 * steps, and installViewer registers a text viewer so that Open and Edit find an app to hand the
 * file to.
 */
package com.valtaren.primadeskenterprise.activities;

import static core.primadesk.com.TestSupport.accounts;
import static core.primadesk.com.TestSupport.addAccount;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.clickItem;
import static core.primadesk.com.TestSupport.createFolder;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.names;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.open;
import static core.primadesk.com.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import core.primadesk.com.TestSupport;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.utils.CopyPasteManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {

    /**
     * Account at index 2 of accounts(); setUp uploads note.txt here and opens its listing.
     */
    private DocumentAccount myDocuments;
    private DocumentsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        myDocuments = accounts().get(2);
        // The folder path is passed with a trailing slash before the file name, as the Team upload
        // further down also does.
        upload(myDocuments.getFullPath() + "/", "note.txt", "first draft");
        activity = open(myDocuments);
    }

    @Test
    public void openAndDownloadFetchTheFile() throws Exception {
        installViewer();
        // The first "Open" is the item clicked; the strings after it are the whole menu expected,
        // in order, for a file in this account.
        choose("note.txt", "Open", "Open", "Download", "Edit", "Rename");
        Intent chooser = startedForResult(activity);
        // The chooser carries the real VIEW intent in EXTRA_INTENT, and that intent's data is the
        // local file the download was written to.
        File opened = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
        // Open downloads into the temporary document folder, while Download below saves into a
        // different folder, SAVE_DOCUMENT_FOLDER.
        assertEquals(new File(Environment.getExternalStorageDirectory() + ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER, "note.txt"), opened);
        assertEquals("first draft", content(opened));

        choose("note.txt", "Download");
        TestSupport.toastShows("note.txt saved to the device");
        assertEquals("first draft", content(new File(Environment.getExternalStorageDirectory() + ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER, "note.txt")));
    }

    @Test
    public void editedFileIsUploadedAfterConfirming() throws Exception {
        installViewer();
        choose("note.txt", "Edit");
        Intent chooser = startedForResult(activity);
        File edited = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
        // Overwrites the downloaded copy, as a viewer app would, before reporting RESULT_OK so the
        // activity sees a changed file when the edit returns.
        Files.write(edited.toPath(), "second draft, longer".getBytes("UTF-8"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        // The positive button of the alert shown after the edit starts the upload. Downloading
        // again afterwards reads the server's copy, which shows the new text reached the server
        // and not only the temporary file.
        TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.toastShows("Document note.txt uploaded to server");
        choose("note.txt", "Download");
        TestSupport.toastShows("note.txt saved to the device");
        assertEquals("second draft, longer", content(new File(Environment.getExternalStorageDirectory() + ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER, "note.txt")));
    }

    @Test
    public void renameRenamesOnTheServerKeepingTheExtension() throws Exception {
        choose("note.txt", "Rename");
        AlertDialog dialog = TestSupport.shownAlert();
        EditText name = (EditText) shadowOf(dialog).getView();
        // The rename box is filled with the name without its extension, so typing "minutes" yields
        // "minutes.txt" once the extension is added back.
        assertEquals("note", name.getText().toString());
        name.setText("minutes");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The rename finishes in the background; the wait ends only when the listing is exactly
        // ["minutes.txt"], which also shows note.txt is gone.
        TestSupport.idleUntil(() -> names(activity).equals(Arrays.asList("minutes.txt")));
    }

    @Test
    public void editWithXenAppStartsTheReceiverWithTheFileAndSession() throws Exception {
        PackageInfo receiver = new PackageInfo();
        receiver.packageName = "com.citrix.Receiver";
        // Installing a package with this name adds a fifth item to the menu, checked on the next
        // line.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(receiver);
        choose("note.txt", "Edit with XenApp", "Open", "Download", "Edit", "Rename", "Edit with XenApp");

        Intent xenApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.citrix.Receiver", xenApp.getPackage());
        // Decoded first so the prefix and suffix can be matched as plain text; the assertion
        // message prints the whole URI if either check fails.
        String uri = Uri.decode(xenApp.getData().toString());
        assertTrue(uri, uri.startsWith("receiver://edit?document=" + TestSupport.server().url() + "files?path="));
        // The URI must end with the file name between "$" signs, followed by the current session
        // cookie.
        assertTrue(uri, uri.endsWith("$note.txt$JSESSIONID%3D" + Credentials.getCurrentCookie(activity)));
    }

    @Test
    public void localFileGoesOnTheClipboardAndEditsInPlace() throws Exception {
        installViewer();
        File draft = TestSupport.writeFile(new File(Environment.getExternalStorageDirectory(), "Local/draft.txt"), "d");
        // The SD card account lists files on the device, so draft.txt, written under Local, is a
        // local file rather than a server one.
        DocumentsActivity local = open(DocumentsActivityTest.sdCardAccount());
        clickItem(local, "Local");
        // choose works on the field, so it is pointed at the local listing.
        activity = local;
        // A local file's menu is Open, Edit, Upload; Upload places the file on the shared
        // CopyPasteManager clipboard, checked on the next line.
        choose("draft.txt", "Upload", "Open", "Edit", "Upload");
        assertEquals("draft.txt", CopyPasteManager.getInstanceSharedManager().getCopiedDocuments().get(0).getName());

        choose("draft.txt", "Edit");
        Intent chooser = startedForResult(local);
        assertTrue(chooser.hasExtra(Intent.EXTRA_INTENT));
        // Edits the local file in place; after the result comes back, the latest dialog is not
        // showing, so no upload prompt like the one for a server file is left open.
        Files.write(draft.toPath(), "edited".getBytes("UTF-8"));
        shadowOf(local).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readOnlyFileOffersOpenAndDownloadAndNoViewerIsSaid() throws Exception {
        // A second account is added, and its Team folder receives plan.txt; this file's menu holds
        // only Open and Download.
        DocumentAccount shared = addAccount(165);
        createFolder(shared.getFullPath(), "Team");
        upload(shared.getFullPath() + "/Team/", "plan.txt", "p");
        activity = open(shared);
        clickItem(activity, "Team");
        TestSupport.idleUntil(() -> names(activity).contains("plan.txt"));
        choose("plan.txt", "Open", "Open", "Download");

        // No viewer is installed in this test, so Open ends with this toast instead of a chooser.
        TestSupport.toastShows("No application can open plan.txt");
    }

    /**
     * Taps the file, checks the menu's items when they are given, and chooses one.
     */
    private void choose(String file, String item, String... items) throws InterruptedException {
        // The listing loads in the background, so tapping before the file appears would miss it.
        TestSupport.idleUntil(() -> names(activity).contains(file));
        clickItem(activity, file);
        ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        List<String> shown = Arrays.asList(Arrays.stream(menu.getItems()).map(CharSequence::toString).toArray(String[]::new));
        // With no expected items given, the menu's contents are not checked and only the chosen
        // item is clicked.
        if (items.length > 0) {
            assertEquals(Arrays.asList(items), shown);
        }
        // The item is clicked by its position in the shown menu, so the caller's label must match
        // an item's text exactly.
        menu.clickOnItem(shown.indexOf(item));
        // Runs the work the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the activity to start another one for a result; a download runs before it.
     */
    private static Intent startedForResult(Activity activity) throws InterruptedException {
        // Only peeks while polling; the next line then takes the intent off the queue, so a later
        // call sees the next one started.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Registers a ResolveInfo for ACTION_VIEW with type text/plain, so only intents matching that
     * action and type resolve to this viewer.
     */
    private static void installViewer() {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain"), viewer);
    }

    /**
     * Decodes the bytes as UTF-8, matching how the tests write files.
     */
    private static String content(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
