/*
 * Stand-in for the SlidingMenu library's activity (see SlidingMenu): a support FragmentActivity
 * with a menu behind its content. It extends the app's BaseActivity, whose progress dialog and
 * keyboard HomeActivity uses.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import core.primadesk.com.activities.BaseActivity;

public class SlidingFragmentActivity extends BaseActivity {

    private SlidingMenu slidingMenu;

    /**
     * The action bar stays in place here: the menu opens below it.
     */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }

    /**
     * Call after setContentView: the menu goes over the content set there.
     */
    public void setBehindContentView(View view) {
        slidingMenu = new SlidingMenu((ViewGroup) findViewById(android.R.id.content), view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    public void showContent() {
        slidingMenu.showContent();
    }
}
