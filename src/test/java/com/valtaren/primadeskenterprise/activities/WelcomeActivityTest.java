package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valtaren.primadeskenterprise.R;
import com.viewpagerindicator.CirclePageIndicator;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.network.ValtarenNetworkManager;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ValtarenNetworkManager.setUrl(TestSupport.server().url());
    }

    @Test
    public void showsFourPagesWithIndicatorAndSkipOpensLogin() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.welcomeViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.welcomeTitle)).getText().toString());
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.welcomePageIndicator);
        assertTrue(indicator.isShown());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.welcomeSkip).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedLoginWithAutologinOpensHome() throws Exception {
        Answer<Object> registered = new Answer<Object>();
        ValtarenNetworkManager.getInstanceSharedManager().register("Ann", "Smith", UUID.randomUUID() + "@example.com", "secret", registered);
        assertTrue(registered.take().isSucces());
        TestSupport.resetSingletons();

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
