/*
 * Hosts the SettingsFragment and uses the activity result code to tell whoever started it for a
 * result whether anything changed. On first creation the result is SHOULD_NOT_UPDATE, and a
 * successful delete reported by the fragment switches it to SHOULD_UPDATE. "Add new" from the
 * fragment opens HomeActivity in its ADD mode.
 */
package com.valtaren.primadeskenterprise.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity implements SettingsFragment.OnClickAddNew {

    private static final String SETTINGS_TAG="SETTINGS_TAG";
    public static final int SETTING_ACTIVITY = 4242;
    public static final int SHOULD_UPDATE = 42;
    public static final int SHOULD_NOT_UPDATE = -42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment by tag, so only the listener is
        // attached to this new activity instance instead of adding a second fragment.
        Fragment curfragment = getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
        if (curfragment==null){
            SettingsFragment settingsFragment = new SettingsFragment();
            settingsFragment.setOnClickAddNew(this);
            getSupportFragmentManager().beginTransaction().add(R.id.container,settingsFragment,SETTINGS_TAG).commit();
            // Sets a default so that leaving without a delete returns SHOULD_NOT_UPDATE;
            // onDeleteSuccess overwrites it later.
            setResult(SHOULD_NOT_UPDATE);
        } else {
            ((SettingsFragment) curfragment).setOnClickAddNew(this);
        }
    }

    @Override
    public void onClickAddnewListner() {
        startActivity(HomeActivity.getHomeActivity(this,HomeActivity.ADD));
    }

    @Override
    public void onDeleteSuccess() {
        setResult(SHOULD_UPDATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

}
