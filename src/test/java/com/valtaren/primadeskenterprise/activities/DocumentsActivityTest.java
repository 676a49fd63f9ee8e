/*
 * Drives DocumentsActivity under Robolectric with a user and data set up through TestSupport. Each
 * test signs up, seeds remote documents or files on the external storage, and opens the activity
 * for one account. It then acts through the screen's buttons, list, filter and dialogs. The
 * helpers build the screen from a DocumentAccount extra, read the shown names back from the list
 * or grid adapter, and tick rows after forcing a layout. Asynchronous results are awaited with
 * TestSupport.idleUntil. The shared CopyPasteManager carries a copy from one screen to a paste in
 * another, and holdNetwork blocks the network looper so answers come after a screen is gone.
 */
package com.valtaren.primadeskenterprise.activities;

import static core.primadesk.com.TestSupport.accounts;
import static core.primadesk.com.TestSupport.addAccount;
import static core.primadesk.com.TestSupport.createFolder;
import static core.primadesk.com.TestSupport.remoteNames;
import static core.primadesk.com.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.fragments.DocumentsListFragment;
import core.primadesk.com.fragments.customClasses.SortSpinner;
import core.primadesk.com.localfiles.SDFileService;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.utils.CopyPasteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {

    /**
     * Accounts as TestSupport.accounts lists them after sign-up; tests pick entries by position,
     * so they depend on that order.
     */
    private ArrayList<DocumentAccount> accounts;
    private DocumentAccount myDocuments;
    private File sdCard;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        accounts = accounts();
        // The third listed account is the remote folder most tests upload into and browse.
        myDocuments = accounts.get(2);
        // Root of the external storage, which the SD card account and the local file checks both
        // use.
        sdCard = Environment.getExternalStorageDirectory();
    }

    @Test
    public void browsesAnAccountAndOpensAFolder() throws Exception {
        // Upload paths end with a slash, while createFolder takes the parent path without one.
        upload(myDocuments.getFullPath() + "/", "b.txt", "bb");
        createFolder(myDocuments.getFullPath(), "Docs");
        upload(myDocuments.getFullPath() + "/Docs/", "inner.txt", "i");
        DocumentsActivity activity = open(myDocuments);
        // The names are sorted before comparing, so this check doesn't depend on the order the
        // screen lists them in.
        assertEquals(list("Docs", "b.txt"), sortedNames(activity));

        clickItem(activity, "Docs");
        TestSupport.idleUntil(() -> names(activity).equals(list("inner.txt")));
        // After entering a folder the crumb shows that folder's name; going back restores the
        // root's two entries.
        assertEquals("Docs", activity.getCrumb());
        activity.onBackPressed();
        TestSupport.idleUntil(() -> names(activity).size() == 2);

        // This folder is created after the screen has loaded, so it appears only once the update
        // button reloads the list.
        createFolder(myDocuments.getFullPath(), "Empty");
        activity.findViewById(R.id.updateImage).performClick();
        TestSupport.idleUntil(() -> names(activity).contains("Empty"));
        clickItem(activity, "Empty");
        // Opening a folder with nothing in it shows a toast instead of an empty list.
        TestSupport.toastShows("No documents here");
    }

    @Test
    public void filterNarrowsSortFlipsAndGridKeepsBoth() throws Exception {
        // Contents differ in length (apple 10, avocado 1, banana 5 characters), so a size sort
        // gives a different order from a name sort.
        upload(myDocuments.getFullPath() + "/", "apple.txt", "aaaaaaaaaa");
        upload(myDocuments.getFullPath() + "/", "avocado.txt", "a");
        upload(myDocuments.getFullPath() + "/", "banana.txt", "bbbbb");
        DocumentsActivity activity = open(myDocuments);
        SortSpinner sort = (SortSpinner) activity.findViewById(R.id.sortSpinner);

        ((EditText) activity.findViewById(R.id.filterText)).setText("a");
        // With filter "a" all three names still match, since banana contains an a; sort entry 1
        // orders them by name ascending.
        sort.setSelection(1);
        TestSupport.idleUntil(() -> names(activity).equals(list("apple.txt", "avocado.txt", "banana.txt")));
        // Selecting the same sort entry again reverses it, giving banana, avocado, apple.
        sort.setSelection(1);
        TestSupport.idleUntil(() -> names(activity).equals(list("banana.txt", "avocado.txt", "apple.txt")));
        ((EditText) activity.findViewById(R.id.filterText)).setText("av");
        // The filter keeps only names containing the text: "av" leaves just avocado.txt.
        TestSupport.idleUntil(() -> names(activity).equals(list("avocado.txt")));
        ((EditText) activity.findViewById(R.id.filterText)).setText("");
        // Sort entry 2 orders by size: avocado (1), banana (5), apple (10).
        sort.setSelection(2);
        TestSupport.idleUntil(() -> names(activity).equals(list("avocado.txt", "banana.txt", "apple.txt")));

        ((EditText) activity.findViewById(R.id.filterText)).setText("an");
        // Menu item 1 switches the collection to a GridView; with filter "an" only banana.txt
        // matches.
        shadowOf(activity).clickMenuItem(1);
        TestSupport.idleUntil(() -> collection(activity) instanceof GridView && names(activity).equals(list("banana.txt")));
        ((EditText) activity.findViewById(R.id.filterText)).setText("");
        // Clearing the filter in grid mode brings back all three in the size order chosen before
        // the switch.
        TestSupport.idleUntil(() -> names(activity).equals(list("avocado.txt", "banana.txt", "apple.txt")));
    }

    @Test
    public void sdCardListsLocalStorage() throws Exception {
        TestSupport.writeFile(new File(sdCard, "local.txt"), "l");
        new File(sdCard, "Pictures").mkdirs();
        DocumentsActivity activity = open(sdCardAccount());

        // containsAll rather than equals, because the storage root may hold entries besides the
        // two written here.
        TestSupport.idleUntil(() -> names(activity).containsAll(list("Pictures", "local.txt")));
    }

    @Test
    public void createsRemoteAndLocalFoldersAndRefusesAnEmptyName() throws Exception {
        // Creates a folder at the account root, then a second one inside it, then tries an empty
        // name.
        DocumentsActivity activity = open(myDocuments);
        createFolderIn(activity, "Reports");
        TestSupport.idleUntil(() -> names(activity).contains("Reports"));
        clickItem(activity, "Reports");
        createFolderIn(activity, "2026");
        TestSupport.idleUntil(() -> names(activity).contains("2026"));
        createFolderIn(activity, "");
        TestSupport.toastShows("The name can't be empty");

        // For the SD card account the folder is made on disk, and this is checked both as a real
        // directory and in the list.
        DocumentsActivity local = open(sdCardAccount());
        createFolderIn(local, "Scans");
        assertTrue(new File(sdCard, "Scans").isDirectory());
        TestSupport.idleUntil(() -> names(local).contains("Scans"));
    }

    @Test
    public void refusesFoldersWhereProvidersDoNotAllowThem() throws Exception {
        // Two refusals with different messages: one for the root of the added account, one for the
        // second listed account anywhere.
        open(addAccount(150)).findViewById(R.id.createFolderImage).performClick();
        TestSupport.toastShows("Folders can't be created at the root of this account");
        open(accounts.get(1)).findViewById(R.id.createFolderImage).performClick();
        TestSupport.toastShows("Folders can't be created here");
    }

    @Test
    public void deletesSelectedRemoteAndLocalDocumentsAfterConfirming() throws Exception {
        upload(myDocuments.getFullPath() + "/", "old.txt", "o");
        upload(myDocuments.getFullPath() + "/", "keep.txt", "k");
        DocumentsActivity activity = open(myDocuments);
        // Only old.txt is ticked, so after confirming the delete only keep.txt remains on screen.
        check(activity, "old.txt");
        activity.findViewById(R.id.deleteImage).performClick();
        TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> names(activity).equals(list("keep.txt")));

        // The local case goes one folder deep, then checks both the toast and that the file is
        // gone from disk.
        File local = TestSupport.writeFile(new File(sdCard, "Trash/old.txt"), "o");
        DocumentsActivity localActivity = open(sdCardAccount());
        clickItem(localActivity, "Trash");
        TestSupport.idleUntil(() -> names(localActivity).equals(list("old.txt")));
        check(localActivity, "old.txt");
        localActivity.findViewById(R.id.deleteImage).performClick();
        TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.toastShows("Documents deleted");
        assertFalse(local.exists());
    }

    @Test
    public void emptySelectionAndReadOnlyDocumentsAreNotDeleted() throws Exception {
        upload(myDocuments.getFullPath() + "/", "one.txt", "1");
        DocumentsActivity activity = open(myDocuments);
        // A null name only lays the list out, so that the selection button has rows to act on.
        check(activity, null);
        activity.findViewById(R.id.selectionImage).performClick();
        // Even after the selection button, hiding every row by the filter leaves nothing to
        // delete.
        deleteWithAllFilteredOut(activity);

        DocumentAccount shared = addAccount(165);
        createFolder(shared.getFullPath(), "Team");
        upload(shared.getFullPath() + "/Team/", "plan.txt", "p");
        DocumentsActivity sharedActivity = open(shared);
        clickItem(sharedActivity, "Team");
        TestSupport.idleUntil(() -> names(sharedActivity).equals(list("plan.txt")));
        check(sharedActivity, "plan.txt");
        sharedActivity.findViewById(R.id.deleteImage).performClick();
        // A ticked document in this account's folder is refused as read-only before any
        // confirmation is asked.
        TestSupport.toastShows("Read-only documents can't be deleted");
        // The same empty-selection check on the read-only account still ends in the no-selection
        // toast.
        deleteWithAllFilteredOut(sharedActivity);
    }

    @Test
    public void pastesRemoteToRemoteFolderAndRootAndIntoFavorites() throws Exception {
        upload(myDocuments.getFullPath() + "/", "memo.txt", "m");
        createFolder(myDocuments.getFullPath(), "Archive");
        DocumentsActivity activity = open(myDocuments);
        check(activity, "memo.txt");
        activity.findViewById(R.id.copyImage).performClick();
        // The clipboard outlives the navigation: memo.txt is copied at the root and pasted inside
        // Archive.
        clickItem(activity, "Archive");
        TestSupport.idleUntil(() -> names(activity).isEmpty());
        activity.findViewById(R.id.pasteImage).performClick();
        TestSupport.idleUntil(() -> names(activity).equals(list("memo.txt")));

        // The screen is now in Archive, which holds the pasted memo.txt, so the copy is taken from
        // there.
        copied(activity, "memo.txt");
        DocumentsActivity other = open(addAccount(1));
        // Pasting into the root of another account needs no folder to be opened first.
        other.findViewById(R.id.pasteImage).performClick();
        TestSupport.idleUntil(() -> names(other).equals(list("memo.txt")));

        copied(activity, "memo.txt");
        DocumentsActivity favorites = open(accounts.get(1));
        favorites.findViewById(R.id.pasteImage).performClick();
        // This paste is checked on the server through remoteNames rather than in the screen's
        // list.
        TestSupport.idleUntil(() -> remoteNames(accounts.get(1).getFullPath()).contains("memo.txt"));
    }

    @Test
    public void uploadsLocalToRemoteDownloadsRemoteToLocalAndCopiesLocally() throws Exception {
        File local = TestSupport.writeFile(new File(sdCard, "photo.jpg"), "jpeg");
        upload(myDocuments.getFullPath() + "/", "remote.txt", "r");
        new File(sdCard, "Inbox").mkdirs();

        // The clipboard is filled directly with a document built from the local file; pasting it
        // into the remote account uploads it.
        copy(SDFileService.createDocFromFile(local));
        DocumentsActivity remote = open(myDocuments);
        remote.findViewById(R.id.pasteImage).performClick();
        TestSupport.idleUntil(() -> names(remote).contains("photo.jpg"));

        check(remote, "remote.txt");
        remote.findViewById(R.id.copyImage).performClick();
        DocumentsActivity localActivity = open(sdCardAccount());
        clickItem(localActivity, "Inbox");
        // Pasting before the Inbox fragment exists and shows its empty list could target the wrong
        // folder, so both are awaited.
        TestSupport.idleUntil(() -> fragment(localActivity) != null && names(localActivity).isEmpty());
        localActivity.findViewById(R.id.pasteImage).performClick();
        // A remote document pasted into a local folder is downloaded and checked on disk.
        TestSupport.idleUntil(() -> new File(sdCard, "Inbox/remote.txt").exists());

        copy(SDFileService.createDocFromFile(local));
        localActivity.findViewById(R.id.pasteImage).performClick();
        // Local to local: the photo is copied into Inbox.
        TestSupport.idleUntil(() -> new File(sdCard, "Inbox/photo.jpg").exists());

        copy(SDFileService.createDocFromFile(new File(sdCard, "Inbox/remote.txt")));
        open(sdCardAccount()).findViewById(R.id.pasteImage).performClick();
        // A file inside Inbox pasted on a fresh SD card screen lands at the storage root.
        TestSupport.idleUntil(() -> new File(sdCard, "remote.txt").exists());
    }

    @Test
    public void refusesFoldersInUploadsAndPastesWhereProvidersDoNotAllowThem() throws Exception {
        File folder = new File(sdCard, "Album");
        folder.mkdirs();
        copy(SDFileService.createDocFromFile(folder));
        open(myDocuments).findViewById(R.id.pasteImage).performClick();
        // A local folder pasted into a remote account is refused, since folders can't be uploaded
        // or downloaded.
        TestSupport.toastShows("Folders can't be uploaded or downloaded");

        copy(SDFileService.createDocFromFile(TestSupport.writeFile(new File(sdCard, "a.txt"), "a")));
        open(addAccount(167)).findViewById(R.id.pasteImage).performClick();
        // A plain file pasted into the account added here is refused for that account.
        TestSupport.toastShows("Documents can't be pasted here");
    }

    @Test
    public void answersToAPasteOrADeleteAfterLeavingTheScreenAreDropped() throws Exception {
        upload(myDocuments.getFullPath() + "/", "memo.txt", "m");
        copied(open(myDocuments), "memo.txt");
        DocumentAccount other = addAccount(1);
        ActivityController<DocumentsActivity> screen = screen(other);
        // The network looper is blocked before the paste, so the request's answer can only come
        // after the screen is destroyed.
        CountDownLatch hold = holdNetwork();
        screen.get().findViewById(R.id.pasteImage).performClick();
        screen.pause().stop().destroy();
        hold.countDown();
        // The paste still reaches the server; idling the main looper afterwards runs the answer
        // against the destroyed screen, which must not throw.
        TestSupport.idleUntil(() -> remoteNames(other.getFullPath()).contains("memo.txt"));
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<DocumentsActivity> again = screen(other);
        check(again.get(), "memo.txt");
        again.get().findViewById(R.id.deleteImage).performClick();
        AlertDialog confirm = TestSupport.shownAlert();
        // The hold starts after the confirmation is shown and before it is accepted, so the delete
        // request waits behind it.
        hold = holdNetwork();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.pause().stop().destroy();
        hold.countDown();
        // The delete still happens on the server even though its answer reaches a destroyed
        // screen.
        TestSupport.idleUntil(() -> remoteNames(other.getFullPath()).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- helpers

    /**
     * Holds the network thread until the latch is counted down, so that answers come after what the
     * test does meanwhile.
     */
    private static CountDownLatch holdNetwork() {
        // A count of one: the single countDown in the test releases the blocked looper.
        CountDownLatch hold = new CountDownLatch(1);
        // Posting to the network manager's own looper means every later message there runs only
        // after the latch opens.
        new Handler(ValtarenNetworkManager.getInstanceSharedManager().getLooper()).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the looper run on unblocked.
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /**
     * @return the account's screen, once its documents are listed
     */
    static DocumentsActivity open(DocumentAccount account) throws InterruptedException {
        // Returns the activity only; use screen when the test must drive the lifecycle itself.
        return screen(account).get();
    }

    static ActivityController<DocumentsActivity> screen(DocumentAccount account) throws InterruptedException {
        // The account goes in as the PARENT_OBJECT extra, and setup runs the activity through
        // create, start and resume.
        ActivityController<DocumentsActivity> screen = Robolectric.buildActivity(DocumentsActivity.class, new Intent().putExtra("PARENT_OBJECT", account)).setup();
        // Waits for the most recent dialog to close before the screen counts as ready.
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    static DocumentsListFragment fragment(DocumentsActivity activity) {
        // The fragment in the container view, null until it has been attached.
        return (DocumentsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static AbsListView collection(DocumentsActivity activity) {
        // Idling first lets pending list updates, such as a new filter or sort, reach the adapter
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The documents collection is the root view of its fragment and is either a ListView or a
        // GridView, as the grid toggle shows.
        return (AbsListView) activity.getSupportFragmentManager().findFragmentById(R.id.documentsCollection).getView();
    }

    /**
     * Names in the order the adapter holds them, after filter and sort; each item is a Document.
     */
    static List<String> names(DocumentsActivity activity) {
        AbsListView collection = collection(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < collection.getCount(); i++) {
            names.add(((Document) collection.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static List<String> sortedNames(DocumentsActivity activity) {
        List<String> names = names(activity);
        Collections.sort(names);
        return names;
    }

    static List<String> list(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }

    static void clickItem(DocumentsActivity activity, String name) throws InterruptedException {
        AbsListView collection = collection(activity);
        // The position comes from the shown names, so it follows the current filter and sort.
        int position = names(activity).indexOf(name);
        // There is no row view to pass, and the position doubles as the item id.
        collection.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the row's check box, as a tap does; a null name only lays the list out.
     */
    static void check(DocumentsActivity activity, String name) throws InterruptedException {
        // Waits for the name to be listed first, unless only a layout is wanted.
        TestSupport.idleUntil(() -> name == null || names(activity).contains(name));
        ListView list = (ListView) collection(activity);
        // Robolectric does not lay out the list on its own, so rows are measured and placed by
        // hand to create the child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The item's index is used as the child index, which matches while the list shows from its
        // first row.
        if (name != null) {
            ((CheckBox) list.getChildAt(names(activity).indexOf(name)).findViewById(R.id.itemCheck)).performClick();
        }
    }

    /**
     * Hides every row by the filter, then deletes: nothing is selected.
     */
    static void deleteWithAllFilteredOut(DocumentsActivity activity) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.filterText)).setText("none such");
        // "none such" matches no document name these tests create, so the list ends empty.
        TestSupport.idleUntil(() -> names(activity).isEmpty());
        activity.findViewById(R.id.deleteImage).performClick();
        // The confirmation is still shown and accepted; the no-selection answer only comes
        // afterwards.
        TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.toastShows("No documents selected");
    }

    static void copied(DocumentsActivity activity, String name) throws InterruptedException {
        // Ticks the row and presses copy, which fills the shared clipboard from the selection.
        check(activity, name);
        activity.findViewById(R.id.copyImage).performClick();
    }

    /**
     * Replaces the clipboard without any screen, the way a document handed in by another app would
     * arrive.
     */
    static void copy(Document document) {
        ArrayList<Document> documents = new ArrayList<Document>();
        documents.add(document);
        // setCopiedDocuments copies the list, so this local list is not kept.
        CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(documents);
    }

    static void createFolderIn(DocumentsActivity activity, String name) throws InterruptedException {
        activity.findViewById(R.id.createFolderImage).performClick();
        // The dialog's view is the name field itself, which is why it is cast straight to
        // EditText.
        AlertDialog dialog = TestSupport.shownAlert();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the creation run and the toast or list update show before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DocumentAccount sdCardAccount() {
        // Built here rather than taken from accounts(); id 0 and the storage root path make the
        // screen list local files.
        return new DocumentAccount(0, "SDCard", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

}
