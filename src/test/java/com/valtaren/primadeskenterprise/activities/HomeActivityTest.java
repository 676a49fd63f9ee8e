/*
 * Exercises HomeActivity under Robolectric right after a fresh sign-up. It covers logout, the
 * account grid, the Favorites and Recent sections, the sliding menu and the add button, the notice
 * for documents handed in by another app, and adding and dropping storage accounts. start builds
 * the activity from HomeActivity.getHomeActivity and returns once the grid holds four accounts.
 * menu opens the sliding menu through the action bar's home icon before returning its list, and
 * content idles the main looper before reading the fragment in R.id.content. Menu rows are clicked
 * by position: 0 home, 1 add provider, 2 settings, 3 support page, 4 web site, 5 logout.
 */
package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.datebase.model.PDFile;
import core.primadesk.com.fragments.AddProviderFragment;
import core.primadesk.com.fragments.HomeFragment;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.CopyPasteManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The app's private shared preferences, where the ALLOW_SSL and AUTOSYNC flags checked after
     * logout are kept.
     */
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() throws Exception {
        // Both flags start true, and the later reads use true as the default, so they pass only if
        // logout stores false rather than removing the keys.
        settings.edit().putBoolean("ALLOW_SSL", true).putBoolean("AUTOSYNC", true).apply();
        // A stored file record gives logout something to clear; the check that the table is empty
        // comes after the logout click.
        PDFileDao.getInstance().save(new PDFile(new Document(new JSONObject("{\"favoriteId\":7,\"path\":\"fv:/2/a.txt:fv\"}")), "/sdcard/a.txt"));
        HomeActivity activity = start();
        assertTrue(Credentials.getCurrentCookie(activity) != null);

        // Row 5 of the sliding menu is logout.
        menu(activity).performItemClick(null, 5, 5);

        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(activity));
        assertTrue(activity.isFinishing());
        assertFalse(UserMgr.getInstance().isLogged());
        assertEquals(null, Credentials.getCurrentCookie(activity));
        assertTrue(PDFileDao.getInstance().queryForAll().isEmpty());
        assertFalse(settings.getBoolean("ALLOW_SSL", true));
        assertFalse(settings.getBoolean("AUTOSYNC", true));

        // A new process followed by WelcomeActivity starting nothing shows that logout left no
        // saved login to sign in with by itself.
        TestSupport.newProcess();
        WelcomeActivity restarted = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(null, shadowOf(restarted).getNextStartedActivity());
    }

    @Test
    public void listsTheAccountsAndOpensThemAndTheSections() throws Exception {
        HomeActivity activity = start();
        GridView accounts = accounts(activity);

        // Grid position 2 opens DocumentsActivity for "My Documents", passing the account in the
        // PARENT_OBJECT extra; position 3 holds the SDCard account.
        accounts.performItemClick(null, 2, 2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("My Documents", ((DocumentAccount) opened.getParcelableExtra("PARENT_OBJECT")).getDisplayName());
        assertEquals("SDCard", ((DocumentAccount) accounts.getItemAtPosition(3)).getDisplayName());

        activity.findViewById(R.id.favoritesSection).performClick();
        // The Favorites section opens the account whose unique provider id is 166.
        assertEquals(166, ((DocumentAccount) shadowOf(activity).getNextStartedActivity().getParcelableExtra("PARENT_OBJECT")).getUniqueProviderId());

        activity.findViewById(R.id.recentSection).performClick();
        Intent recent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), recent.getComponent().getClassName());
        // Recent opens SearchActivity in search mode with a row count of 50; grid position 0 below
        // also opens SearchActivity.
        assertTrue(recent.getBooleanExtra(SearchActivity.SEARCH_MODE, false));
        assertEquals(50, recent.getIntExtra(SearchActivity.ROWS_NUMBER, 0));

        accounts.performItemClick(null, 0, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void slidingMenuAndAddButtonOpenTheirPages() throws Exception {
        HomeActivity activity = start();
        // Tapping home toggles the menu, so two taps open it and then close it.
        tapHome(activity);
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        tapHome(activity);
        assertFalse(activity.getSlidingMenu().isMenuShowing());

        menu(activity).performItemClick(null, 1, 1);
        // Picking a row closes the menu and swaps the fragment in R.id.content.
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertTrue(content(activity) instanceof AddProviderFragment);
        menu(activity).performItemClick(null, 0, 0);
        assertTrue(content(activity) instanceof HomeFragment);

        menu(activity).performItemClick(null, 2, 2);
        // Settings is started for a result, while the two web pages are started plainly with their
        // URL in WEB_ACTIVITY_URL.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu(activity).performItemClick(null, 3, 3);
        assertEquals("https://support.unifyle.co", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.WEB_ACTIVITY_URL));
        menu(activity).performItemClick(null, 4, 4);
        assertEquals("https://www.valtaren.com/", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.WEB_ACTIVITY_URL));

        // The add button toggles between the add-provider page and the home page.
        shadowOf(activity).clickMenuItem(R.id.addButton);
        assertTrue(content(activity) instanceof AddProviderFragment);
        shadowOf(activity).clickMenuItem(R.id.addButton);
        assertTrue(content(activity) instanceof HomeFragment);
    }

    @Test
    public void tellsOfDocumentsHandedInFromAnotherApp() throws Exception {
        ArrayList<Document> handedIn = new ArrayList<Document>();
        handedIn.add(new Document("/sdcard/report.pdf"));
        // Documents put on the clipboard before the activity starts count as handed in by another
        // app.
        CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(handedIn);
        start();

        List<String> messages = new ArrayList<String>();
        // Messages from every dialog shown are gathered, because another dialog may be on top of
        // the notice; String.valueOf keeps a null message from failing the loop.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(messages.contains("Documents are ready to paste: open a folder and paste them."));
    }

    @Test
    public void addedAccountIsListedAndAFailedAddIsDeleted() throws Exception {
        HomeActivity activity = start();
        menu(activity).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The provider list is the add-provider fragment's own view, and its four rows load in the
        // background; row 1 is "Team Site".
        ListView providers = (ListView) content(activity).getView();
        TestSupport.idleUntil(() -> providers.getCount() == 4);
        providers.performItemClick(null, 1, 1);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Team Site", ((DocumentAccount) add.getParcelableExtra("SELECTED_PROVIDER")).getDisplayName());

        // Runs AddProviderActivity with the exact intent Home started, then feeds its RESULT_OK
        // back to Home.
        AddProviderActivity adding = Robolectric.buildActivity(AddProviderActivity.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.providerName)).setText("Projects");
        adding.findViewById(R.id.addProviderButton).performClick();
        TestSupport.idleUntil(adding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        TestSupport.toastShows("Storage account added");
        // Called by hand so the grid reloads and lists the new "Projects" account.
        activity.onResume();
        TestSupport.idleUntil(() -> names(accounts(activity)).contains("Projects"));

        Answer<DocumentAccount> halfMade = new Answer<DocumentAccount>();
        // Creates an account on the server directly, then returns RESULT_CANCELED carrying its id
        // in PROVIDER_ID. Home is expected to delete that account, which the poll of the server's
        // list confirms.
        ValtarenNetworkManager.getInstanceSharedManager().addProvider(1, "Broken", halfMade);
        int id = halfMade.take().getResultObj().getId();
        shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, new Intent().putExtra("PROVIDER_ID", id));
        TestSupport.idleUntil(() -> !serverAccounts().contains("Broken"));
    }

    static HomeActivity start() throws InterruptedException {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getHomeActivity(RuntimeEnvironment.getApplication(), HomeActivity.HOME))
                .setup().get();
        // The grid fills in the background; waiting for four accounts means callers get a loaded
        // grid.
        TestSupport.idleUntil(() -> accounts(activity).getCount() == 4);
        return activity;
    }

    static GridView accounts(HomeActivity activity) {
        return (GridView) activity.findViewById(R.id.accountsGrid);
    }

    /**
     * Uses each item's toString, which for accounts is what the "Projects" check matches against.
     */
    static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++) {
            names.add(view.getItemAtPosition(i).toString());
        }
        return names;
    }

    static List<String> serverAccounts() {
        // Asks the server directly rather than the grid; take blocks until the callback answers.
        try {
            Answer<ArrayList<DocumentAccount>> accounts = new Answer<ArrayList<DocumentAccount>>();
            ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, accounts);
            List<String> names = new ArrayList<String>();
            for (DocumentAccount account : accounts.take().getResultObj()) {
                names.add(account.getDisplayName());
            }
            return names;
        } catch (InterruptedException e) {
            // An interrupted wait becomes a test failure, so the method declares no checked
            // exception and can be used inside the idleUntil condition.
            throw new AssertionError(e);
        }
    }

    private static Fragment content(HomeActivity activity) {
        // Idling first lets pending fragment transactions commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Taps the action bar's home icon, where the menu opens.
     */
    static void tapHome(HomeActivity activity) {
        // The icon must be showing; the click goes to its grandparent view, the one that takes the
        // tap.
        View home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
        assertTrue(home.isShown());
        ((View) home.getParent().getParent()).performClick();
    }

    /**
     * @return the sliding menu's rows, opened as a user opens them
     */
    static ListView menu(HomeActivity activity) {
        // Opened only when closed, because tapHome toggles and would otherwise close an open menu.
        if (!activity.getSlidingMenu().isMenuShowing()) {
            tapHome(activity);
        }
        return (ListView) activity.getSlidingMenu().getMenu().findViewById(R.id.menu_list);
    }
}
