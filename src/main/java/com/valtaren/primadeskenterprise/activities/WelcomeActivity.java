/*
 * Decides on launch where the user goes, and also hosts the onboarding pager. A logged-in user
 * with non-SAML credentials and auto-login enabled goes straight to HomeActivity, with background
 * sync started if enabled. Otherwise a previous login flag or an existing SSO session cookie sends
 * the user to LoginActivity. This activity never finishes, so it still builds a four-page
 * ViewPager: two intro pages, account creation and account recovery. A skip link leads to
 * LoginActivity, and registration success opens HomeActivity.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.primadeskenterprise.R;
import com.viewpagerindicator.CirclePageIndicator;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.fragments.BaseFragment;
import core.primadesk.com.fragments.CreateAccountFragment;
import core.primadesk.com.fragments.RecoveryAccountFragment;
import core.primadesk.com.fragments.WelcomeFragment;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.sync.FileService;
import core.primadesk.com.sync.SyncService;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.Utils;

import java.io.File;

public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CreateAccountFragment.RegisterResultListner {

    private static final int FRAGMENTS_COUNT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Auto - login if logged in
        final SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences(
                "ValtarenCore", MODE_PRIVATE);

        // The sync manager instance is created before the cookie store is read, which older
        // Android versions need before CookieManager is used.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        String cooks = cookieManager.getCookie("http://tenant.sso.example");

        // Auto-login wins over the login-screen route; AUTOLOGIN defaults to true, so it only
        // stops when it has been explicitly set to false.
        if(UserMgr.getInstance().isLogged() && !Credentials.getCredentialsFromPrefs(this).isSaml() && settings.getBoolean("AUTOLOGIN", true)) {
            startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
            startSync();
        } else if (settings.getBoolean("WAS_LOGGED", false) ||
                (cooks != null && cooks.contains("session_onelogin.com"))) {
            startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
        }

        setContentView(R.layout.activity_welcome);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.welcomeViewPager);

        WelcomePagerAdapter mViewPagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        CirclePageIndicator mPageIndicator = (CirclePageIndicator) findViewById(R.id.welcomePageIndicator);
        mPageIndicator.setViewPager(mViewPager);

        TextView mWelcomeSkipTextView = (TextView) findViewById(R.id.welcomeSkip);
        mWelcomeSkipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        // The listener goes on the indicator rather than the pager, because the indicator takes
        // over the pager's page-change listener in setViewPager and forwards events to the one set
        // here.
        mPageIndicator.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Hides the keyboard on any page change, which matters after leaving the create-account or
        // recovery pages with a field focused.
        hideKeyboard();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Called by the CreateAccountFragment on page 2 through the listener set in getItem.
     */
    @Override
    public void registerDone() {
        Toast.makeText(this, R.string.registration_success, Toast.LENGTH_SHORT).show();
        // After registration opens home, the same as auto-login.
        startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
    }

    /**
     * Does nothing unless AUTOSYNC is set, because that preference defaults to false. SyncService
     * is started every time, while FileService is only started when it is not already running. The
     * favorites folder is created first so it exists before that service starts.
     */
    private void startSync() {
        final SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences(
                "ValtarenCore", MODE_PRIVATE);
        if (settings.getBoolean("AUTOSYNC", false)) {
            startService(new Intent(this, SyncService.class));
            if (!Utils.isServiceRunning(FileService.class)) {
                File favDir = new File(ValtarenNetworkManager.FAVORIATES_DOCUMENT_FOLDER);
                if (!favDir.exists()) {
                    favDir.mkdirs();
                }
                startService(new Intent(this, FileService.class));
            }
        }
    }

    /**
     * FragmentStatePagerAdapter calls getItem on demand with positions 0 to getCount() - 1, here 0
     * to 3, so each case builds a fresh fragment for its page.
     */
    private class WelcomePagerAdapter extends FragmentStatePagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return FRAGMENTS_COUNT;
        }

        @Override
        public BaseFragment getItem(int index) {

            BaseFragment mViewPagerFragment;

            switch (index) {
                case 0:
                    mViewPagerFragment = new WelcomeFragment();
                    ((WelcomeFragment) mViewPagerFragment).setTitleText(R.string.welcome_fragment_title);
                    ((WelcomeFragment) mViewPagerFragment).setSubtitleText(R.string.welcome_fragment_subtitle);
                    ((WelcomeFragment) mViewPagerFragment).setLogoImage(R.drawable.valtaren_enterprise_logo);
                    break;

                case 1:
                    mViewPagerFragment = new WelcomeFragment();
                    ((WelcomeFragment) mViewPagerFragment).setTitleText(R.string.promote_fragment_title);
                    ((WelcomeFragment) mViewPagerFragment).setSubtitleText(R.string.promote_fragment_subtitle);
                    ((WelcomeFragment) mViewPagerFragment).setLogoImage(R.drawable.cloud_welcome_screen);
                    break;

                case 2:
                    // Hooks the registration result back to this activity so registerDone can show
                    // the toast and open home.
                    mViewPagerFragment = new CreateAccountFragment();
                    ((CreateAccountFragment) mViewPagerFragment)
                            .setRegisterResultListner(WelcomeActivity.this);
                    break;

                case 3:
                    mViewPagerFragment = new RecoveryAccountFragment();
                    break;

                // With getCount fixed at 4 the pager never asks for another index; this case
                // builds the same page as index 0.
                default:
                    mViewPagerFragment = new WelcomeFragment();
                    ((WelcomeFragment) mViewPagerFragment).setTitleText(R.string.welcome_fragment_title);
                    ((WelcomeFragment) mViewPagerFragment).setSubtitleText(R.string.welcome_fragment_subtitle);
                    ((WelcomeFragment) mViewPagerFragment).setLogoImage(R.drawable.valtaren_enterprise_logo);
                    break;
            }

            return mViewPagerFragment;
        }
    }

}
