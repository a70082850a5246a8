// Stand-in for the SlidingMenu library (not served by any registry): the screen's content with a
// left menu and a secondary right menu that show over it. A tap on the uncovered strip of content
// closes an open menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout content, menu, secondaryMenu;
    private final View scrim;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrim = new View(context);
        scrim.setVisibility(GONE);
        scrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menu = side(context, Gravity.LEFT);
        secondaryMenu = side(context, Gravity.RIGHT);
    }

    private FrameLayout side(Context context, int gravity) {
        FrameLayout frame = new FrameLayout(context);
        frame.setVisibility(GONE);
        frame.setClickable(true);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        return frame;
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    public void setMenu(int layoutId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, menu, true);
    }

    public void setSecondaryMenu(int layoutId) {
        secondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, secondaryMenu, true);
    }

    /**
     * Both menus are always there; they open from the header's buttons, not by a swipe, so the
     * mode and touch mode change nothing.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
        int shadowWidth = getResources().getDimensionPixelSize(resId);
        menu.setPadding(0, 0, shadowWidth, 0);
        secondaryMenu.setPadding(shadowWidth, 0, 0, 0);
    }

    public void setShadowDrawable(int resId) {
        menu.setBackgroundResource(resId);
    }

    public void setSecondaryShadowDrawable(int resId) {
        secondaryMenu.setBackgroundResource(resId);
    }

    /**
     * The strip of content that stays uncovered beside an open menu.
     */
    public void setBehindOffsetRes(int resId) {
        int offset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
        ((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = offset;
        requestLayout();
    }

    /**
     * How far the content darkens while a menu is open, from 0 to 1.
     */
    public void setFadeDegree(float degree) {
        scrim.setBackgroundColor(Math.round(degree * 255) << 24);
    }

    public void showMenu() {
        show(menu, secondaryMenu);
    }

    public void showSecondaryMenu() {
        show(secondaryMenu, menu);
    }

    private void show(View shown, View hidden) {
        hidden.setVisibility(GONE);
        shown.setVisibility(VISIBLE);
        scrim.setVisibility(VISIBLE);
    }

    public void showContent() {
        menu.setVisibility(GONE);
        secondaryMenu.setVisibility(GONE);
        scrim.setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu.getVisibility() == VISIBLE;
    }

    /**
     * Closes whichever menu is open, or opens the left one.
     */
    public void toggle() {
        if (isMenuShowing() || isSecondaryMenuShowing()) showContent();
        else showMenu();
    }
}
