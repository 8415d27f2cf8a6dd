/*
 * Abstract base for fragments that serve as MainActivity listeners, with default answers
 * subclasses may override and a content-change listener that subclasses can reach.
 */
package com.lanvono.view.fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvono.view.activity.MainActivity;

public abstract class BaseFragment extends SherlockFragment implements MainActivity.OnMainActivityListener {
	protected OnFragmentContentChangedListener mOnFragmentContentChangedListener = null;
	
	public boolean isLeftShowing() {
		return true;
	}
	
	public void setOnFragmentContentChangeListener(OnFragmentContentChangedListener onFragmentContentChangedListener) {
		mOnFragmentContentChangedListener = onFragmentContentChangedListener;
	}

	@Override
	public boolean onBackKeyPressed() {
		return false;
	}

	@Override
	public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket) { }
}
