/*
 * Tests the welcome screen's pager and the routing it does at start. With nobody signed in it
 * shows four pages and waits. A stored login sends it to Home, or to Login when autologin is off.
 * The register and recovery pages are reached by paging, filled through fill, and judged by the
 * activity started or the toast shown.
 */
package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.valtaren.primadeskenterprise.R;
import com.viewpagerindicator.CirclePageIndicator;

import core.primadesk.com.TestSupport;
import core.primadesk.com.user.UserMgr;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // No sign-up here, so each test starts signed out unless it signs up itself.
        TestSupport.newProcess();
    }

    @Test
    public void showsFourPagesWithIndicatorAndSkipOpensLogin() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.welcomeViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.welcomeTitle)).getText().toString());
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.welcomePageIndicator);
        assertTrue(indicator.isShown());
        // Without a stored login nothing is started until the user acts.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.welcomeSkip).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedLoginWithAutologinOpensHomeAndWithoutItLoginWhenOnceLogged() throws Exception {
        TestSupport.signUp();
        // Signs up, then forgets the singletons; the login stored by the sign-up outlasts that
        // reset, so Welcome goes straight to Home.
        TestSupport.newProcess();

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // apply() updates the in-memory preferences at once, so the next WelcomeActivity already
        // reads autologin off and a past login.
        RuntimeEnvironment.getApplication().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).edit()
                .putBoolean("AUTOLOGIN", false).putBoolean(LoginActivity.WAS_LOGGED, true).apply();
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerPageCreatesTheUserAndOpensHome() throws Exception {
        // Page index 2 is the register page.
        WelcomeActivity activity = showPage(2);
        fill(activity, R.id.registerFirstName, "Bob");
        fill(activity, R.id.registerLastName, "Jones");
        // A random address avoids clashing with users already registered on the shared server.
        fill(activity, R.id.registerEmail, UUID.randomUUID() + "@example.com");
        fill(activity, R.id.registerPassword, "pw");
        activity.findViewById(R.id.createAccountButton).performClick();

        // Registration answers asynchronously, so nextStarted polls until the started activity is
        // recorded.
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        assertEquals("Bob", UserMgr.getInstance().getUserInfo().getFirstName());
    }

    @Test
    public void registerPageRefusesAnEmptyFieldAndAnInvalidEmail() throws Exception {
        WelcomeActivity activity = showPage(2);
        fill(activity, R.id.registerFirstName, "Bob");
        // With only the first name filled, the empty-field check fires before any e-mail check.
        activity.findViewById(R.id.createAccountButton).performClick();
        TestSupport.toastShows("Please fill in every field");

        fill(activity, R.id.registerLastName, "Jones");
        // The address has no @, so the e-mail check refuses it once every field is filled.
        fill(activity, R.id.registerEmail, "bob.example.com");
        fill(activity, R.id.registerPassword, "pw");
        activity.findViewById(R.id.createAccountButton).performClick();
        TestSupport.toastShows("Please enter a valid e-mail");
        // Neither refusal may start another activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recoveryPageTellsAKnownUserAndShowsTheServersErrorForAnUnknownOne() throws Exception {
        String email = TestSupport.signUp();
        // Page index 3 is the recovery page; the e-mail from signUp is one the server knows.
        WelcomeActivity activity = showPage(3);
        fill(activity, R.id.recoveryEmail, email);
        activity.findViewById(R.id.recoveryButton).performClick();
        TestSupport.toastShows("Check your e-mail for your password");

        fill(activity, R.id.recoveryEmail, "nobody@example.com");
        activity.findViewById(R.id.recoveryButton).performClick();
        // The test expects this text, for an e-mail the server has no account for, as the toast.
        TestSupport.toastShows("No account with this e-mail");
    }

    private WelcomeActivity showPage(int page) {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.welcomeViewPager)).setCurrentItem(page);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Casts to EditText, so the id must name an EditText in the activity's current views.
     */
    static void fill(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
