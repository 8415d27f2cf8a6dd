package com.lanvono.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal layout of three panes (left, middle and right, its children in that order) of the
 * tablet sections: the left and middle panes can be hidden to give the right pane more room.
 */
public class ThreePaneLayout extends LinearLayout {

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void hideLeft() {
        getChildAt(0).setVisibility(View.GONE);
    }

    public void hideLeftAndMiddle() {
        getChildAt(0).setVisibility(View.GONE);
        getChildAt(1).setVisibility(View.GONE);
    }

    public void showLeft() {
        getChildAt(0).setVisibility(View.VISIBLE);
    }

    public void showLeftAndMiddle() {
        getChildAt(0).setVisibility(View.VISIBLE);
        getChildAt(1).setVisibility(View.VISIBLE);
    }
}
