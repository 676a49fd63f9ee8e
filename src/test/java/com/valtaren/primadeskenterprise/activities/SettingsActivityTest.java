/*
 * Exercises the settings screen. One test deletes an account and checks that it goes from the
 * server, and from the home screen once the result is handed back. Another checks the add-new
 * button after a recreate. The last checks three switches, which write to the ValtarenCore shared
 * preferences, and for SSL the process-wide default HTTPS hostname verifier also changes at once.
 */
package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Switch;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.network.TrustManagerManipulator;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
    }

    @Test
    public void deletingAnAccountRemovesItOnTheServerAndHomeReloads() throws Exception {
        HomeActivity home = HomeActivityTest.start();
        // Menu row 2 on home starts settings for a result; that intent is captured so the result
        // can be fed back to home later.
        HomeActivityTest.menu(home).performItemClick(null, 2, 2);
        Intent settingsIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView accounts = (ListView) activity.findViewById(R.id.accountsList);
        // A new user has three accounts, and the third is My Documents, which is deleted below
        // after confirming the alert.
        TestSupport.idleUntil(() -> accounts.getCount() == 3);
        accounts.performItemClick(null, 2, 2);
        TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.idleUntil(() -> accounts.getCount() == 2);
        assertFalse(HomeActivityTest.serverAccounts().contains("My Documents"));
        // SHOULD_UPDATE is the code that makes home reload; the two activities are built
        // separately, so receiveResult delivers it to home by hand.
        assertEquals(SettingsActivity.SHOULD_UPDATE, shadowOf(activity).getResultCode());
        shadowOf(home).receiveResult(settingsIntent, shadowOf(activity).getResultCode(), null);
        TestSupport.idleUntil(() -> !HomeActivityTest.names(HomeActivityTest.accounts(home)).contains("My Documents"));
    }

    @Test
    public void addNewOpensHomesAddPageAlsoAfterRotation() throws Exception {
        // recreate() rebuilds the activity as a rotation would, so the button must still work on
        // the new instance.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        activity.findViewById(R.id.addNewButton).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The default of -1 makes a missing content_type extra fail instead of matching by
        // accident.
        assertEquals(HomeActivity.ADD, home.getIntExtra("content_type", -1));
    }

    @Test
    public void switchesSetTheSettingsAndAllowSslTakesEffectAtOnce() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences settings = activity.getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        ((Switch) activity.findViewById(R.id.autoLoginSwitch)).setChecked(false);
        ((Switch) activity.findViewById(R.id.autoSyncSwitch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.allowSslSwitch)).setChecked(true);

        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion.
        assertFalse(settings.getBoolean("AUTOLOGIN", true));
        assertTrue(settings.getBoolean("AUTOSYNC", false));
        assertTrue(settings.getBoolean("ALLOW_SSL", false));
        assertTrue(trustsAnyServer());

        ((Switch) activity.findViewById(R.id.allowSslSwitch)).setChecked(false);
        // Turning the switch off must swap the verifier back at once, not merely store false.
        assertFalse(trustsAnyServer());
    }

    private static boolean trustsAnyServer() {
        // The prefix match also counts nested or anonymous classes declared in
        // TrustManagerManipulator, whose names begin with its name.
        return HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith(TrustManagerManipulator.class.getName());
    }
}
