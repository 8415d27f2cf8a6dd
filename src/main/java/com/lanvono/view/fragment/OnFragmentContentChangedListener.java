/*
 * Declares three callbacks: content loaded, and left pane shown or hidden.
 */
package com.lanvono.view.fragment;

public interface OnFragmentContentChangedListener {
    public void onLoadFinished();
    public void onLeftPaneVisible();
    public void onLeftPaneInvisible(String tag);
}
