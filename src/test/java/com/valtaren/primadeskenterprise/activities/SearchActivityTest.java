/*
 * Drives the search screen through Robolectric against the test server. setUp signs up a fresh
 * user and uploads three text files to its My Documents account. Each test builds a SearchActivity
 * from an intent, then polls the rendered result list until the expected names appear. The helpers
 * read names from the first child of the results container, and force a layout so that rows exist
 * for a row's long-press actions. The favorites test also goes through DocumentsActivity and
 * checks the server's listing of the favorites folder.
 */
package com.valtaren.primadeskenterprise.activities;

import static core.primadesk.com.TestSupport.accounts;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.check;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.open;
import static core.primadesk.com.TestSupport.remoteNames;
import static core.primadesk.com.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private DocumentAccount myDocuments;
    private DocumentAccount favorites;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        // Relies on the order of a new user's account list: index 1 is the favorites account and
        // index 2 is My Documents.
        favorites = accounts().get(1);
        myDocuments = accounts().get(2);
        for (String name : new String[]{"budget.txt", "notes.txt", "budget-old.txt"}) {
            upload(myDocuments.getFullPath() + "/", name, name);
            // Keeps the uploads more than a second apart so each has its own time; the recent test
            // depends on the newest-first order budget-old.txt, notes.txt, budget.txt.
            Thread.sleep(1100);
        }
    }

    @Test
    public void searchShowsTheMatchingDocumentsWithTheirMenu() throws Exception {
        SearchActivity activity = search(new Intent().putExtra(SearchManager.QUERY, "budget"));
        // Results arrive asynchronously, so the test polls until both budget matches show;
        // notes.txt must not match.
        TestSupport.idleUntil(() -> names(activity).size() == 2);
        // Only the set of names is asserted, not the order the list shows them in, hence the sort.
        assertEquals(Arrays.asList("budget-old.txt", "budget.txt"), sorted(names(activity)));

        // Clicking the first row opens an alert dialog titled with that row's name.
        results(activity).performItemClick(null, 0, 0);
        assertEquals(names(activity).get(0), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void recentListsTheLatestDocumentsUpToTheRowsAsked() throws Exception {
        // With SEARCH_MODE set, the test expects the latest documents, and ROWS_NUMBER 2 keeps
        // only the two newest uploads.
        SearchActivity activity = search(new Intent().putExtra(SearchActivity.SEARCH_MODE, true).putExtra(SearchActivity.ROWS_NUMBER, 2));

        TestSupport.idleUntil(() -> names(activity).equals(Arrays.asList("budget-old.txt", "notes.txt")));
    }

    @Test
    public void favoritesComeFromBrowseAndSearchButNotFromInsideFavorites() throws Exception {
        DocumentsActivity browse = open(myDocuments);
        check(browse, "notes.txt");
        // notes.txt is favorited from the browse screen first, so the favorites folder must end up
        // holding documents from both routes.
        browse.findViewById(R.id.favoriteImage).performClick();
        TestSupport.toastShows("Added to favorites");

        SearchActivity activity = search(new Intent().putExtra(SearchManager.QUERY, "budget.txt"));
        TestSupport.idleUntil(() -> names(activity).size() == 1);
        // Favorites budget.txt through its search row; the wait below needs both it and notes.txt
        // in the server's favorites folder.
        rowAction(activity, R.id.actionFavorite);
        TestSupport.idleUntil(() -> remoteNames(favorites.getFullPath()).containsAll(Arrays.asList("notes.txt", "budget.txt")));
        rowAction(activity, R.id.actionShare);
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        DocumentsActivity inFavorites = open(favorites);
        check(inFavorites, "notes.txt");
        // Inside the favorites account the same button is refused with a toast instead of adding
        // the document again.
        inFavorites.findViewById(R.id.favoriteImage).performClick();
        TestSupport.toastShows("Documents in favorites are favorites already");
    }

    private static SearchActivity search(Intent intent) {
        // Mutates the caller's intent: it adds the search action and an explicit target class
        // before the activity is created, started and resumed.
        intent.setAction(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static ListView results(SearchActivity activity) {
        // The ListView is the first child of the searchResults container, not the container
        // itself; getChildAt gives null while the container is still empty.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.searchResults)).getChildAt(0);
    }

    private static List<String> names(SearchActivity activity) {
        ListView results = results(activity);
        List<String> names = new ArrayList<String>();
        // A missing list gives an empty result, so idleUntil can keep polling until results are
        // attached.
        for (int i = 0; results != null && i < results.getCount(); i++) {
            names.add(((Document) results.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static List<String> sorted(List<String> names) {
        // Sorts in place in natural order and returns the same list object.
        names.sort(null);
        return names;
    }

    /**
     * Swipes (long-presses) the first result and taps one of its actions.
     */
    private static void rowAction(SearchActivity activity, int action) {
        ListView results = results(activity);
        // Forces a measure and layout at 480x800 so the list creates its row views; getChildAt(0)
        // needs an attached row.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        View row = results.getChildAt(0);
        // Calls the listener directly with the laid-out row, so the action buttons can then be
        // found inside that same row.
        results.getOnItemLongClickListener().onItemLongClick(results, row, 0, 0);
        row.findViewById(action).performClick();
    }
}
