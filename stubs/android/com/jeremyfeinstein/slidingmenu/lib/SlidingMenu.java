/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working
 * replacement with the members the app calls. The menu view lies over the activity's content,
 * leaving a margin of the behind offset, and is shown or hidden for real.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;

    private final View menu;

    public SlidingMenu(ViewGroup content, View menu) {
        this.menu = menu;
        menu.setVisibility(View.GONE);
        content.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only LEFT: the menu lies on the left.
     */
    public void setMode(int mode) {
    }

    /**
     * No gestures here: the menu opens and closes through toggle() and showContent().
     */
    public void setTouchModeAbove(int touchModeAbove) {
    }

    /**
     * @param offset how much of the content stays in sight beside the menu, in pixels
     */
    public void setBehindOffset(int offset) {
        ((FrameLayout.LayoutParams) menu.getLayoutParams()).rightMargin = offset;
        menu.requestLayout();
    }

    public View getMenu() {
        return menu;
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            menu.setVisibility(View.VISIBLE);
            menu.bringToFront();
        }
    }

    public void showContent() {
        menu.setVisibility(View.GONE);
    }
}
