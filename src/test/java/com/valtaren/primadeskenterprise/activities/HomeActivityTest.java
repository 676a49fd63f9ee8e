package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.datebase.model.PDFile;
import core.primadesk.com.models.Document;
import core.primadesk.com.user.UserMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() throws Exception {
        settings.edit().putBoolean("ALLOW_SSL", true).putBoolean("AUTOSYNC", true).apply();
        PDFileDao.getInstance().save(new PDFile(new Document(new JSONObject("{\"favoriteId\":7,\"path\":\"fv:/2/a.txt:fv\"}")), "/sdcard/a.txt"));
        HomeActivity activity = start();

        menu(activity).performItemClick(null, 5, 5);

        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(activity));
        assertTrue(activity.isFinishing());
        assertFalse(UserMgr.getInstance().isLogged());
        assertTrue(UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().getCookies().isEmpty());
        assertTrue(PDFileDao.getInstance().queryForAll().isEmpty());
        assertFalse(settings.getBoolean("ALLOW_SSL", true));
        assertFalse(settings.getBoolean("AUTOSYNC", true));

        TestSupport.newProcess();
        WelcomeActivity restarted = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(null, shadowOf(restarted).getNextStartedActivity());
    }

    static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class, HomeActivity.getHomeActivity(RuntimeEnvironment.getApplication(), HomeActivity.HOME))
                .setup().get();
    }

    static ListView menu(HomeActivity activity) {
        return (ListView) activity.getSlidingMenu().getMenu().findViewById(R.id.menu_list);
    }
}
