/*
 * Stand-in for the SlidingMenu library's activity (see SlidingMenu): a support FragmentActivity
 * with a menu behind its content.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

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
