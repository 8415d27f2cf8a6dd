/*
 * Hosts three child fragments in a three-pane layout: a notebooks list on the left, a pages list
 * in the middle and a page detail on the right. onCreateView adds or finds the notebooks list and
 * registers this fragment as its listener. On tablets a notebook click fills or reloads the middle
 * pane, while on phones it starts PagesListActivity with the notebook and account values as
 * extras. A page click fills or reloads the right pane and collapses the left pane once, and the
 * back key reopens it; isLeftShowing records which state is current. The content-changed listener
 * is used without null checks, so it must be set before any of these callbacks run.
 */
package com.lanvono.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.view.activity.PagesListActivity;
import com.lanvono.view.widget.ThreePaneLayout;

/**
 * Consists of left, middle and right panes. 
 * Left pane shows notebooks list, middle pane shows pages of selected notebook and right pane shows page contents.
 * On phones a click on a notebook opens a separate pages list activity instead.
 */
public class NotebooksFragment extends BaseFragment implements NotebooksListFragment.OnNotebooksListFragmentListener, PagesListFragment.OnPageClickListener {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back,
     * so both must use the same constants.
     */
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    private ThreePaneLayout mThreePaneLayout = null;
    /**
     * True until the first page click collapses the left pane, and true again after
     * onBackKeyPressed reopens it; onCreateView reads it to collapse a recreated view.
     */
    public boolean isLeftShowing = true;

    private int mProjectId = -1;
    private int mUserId = -1;
    private boolean mUserIsAdministrator = false;
    /**
     * Set only by a tablet notebook click and passed to onLeftPaneInvisible; it stays null until
     * such a click happens.
     */
    private String mNotebookTitle = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;

    /**
     * Kept apart from the copy passed to the base class; onDestroy, onPageClick, onLoadFinished
     * and onBackKeyPressed call it without checking for null.
     */
    private OnFragmentContentChangedListener mOnFragmentContentChangedListener = null;

    private NotebooksListFragment mNotebooksListFragment = null;
    private PagesListFragment mPagesListFragment = null;
    private PageDetailFragment mPageDetailFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including isLeftShowing and mNotebookTitle, across
        // configuration changes, while onCreateView runs again for each new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Get arguments
        Bundle arguments = getArguments();
        // Precondition: the fragment was built through newInstance, since getArguments() is
        // dereferenced with no null check.
        mProjectId = arguments.getInt(KEY_PROJECT_ID);
        mUserId = arguments.getInt(KEY_USER_ID);
        mUserIsAdministrator = arguments.getBoolean(KEY_USER_IS_ADMINISTRATOR);
        mUsername = arguments.getString(KEY_USERNAME);
        mPassword = arguments.getString(KEY_PASSWORD);
        mSubdomain = arguments.getString(KEY_SUBDOMAIN);
        mSsl = arguments.getBoolean(KEY_SSL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notebooks, container, false);

        // Insert list of notebooks
        if (getChildFragmentManager().findFragmentById(R.id.fragment_notebooks_framelayout_left) == null) {
            // The left frame is empty only when this fragment's view is first created; after
            // recreation the child fragment manager still holds the list, so it is reused instead
            // of adding a second one.
            mNotebooksListFragment = NotebooksListFragment.newInstance(mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_notebooks_framelayout_left, mNotebooksListFragment).commit();
        } else
            mNotebooksListFragment = (NotebooksListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_notebooks_framelayout_left);
        // Set on both branches so that whichever list instance is in place reports clicks and load
        // events to this fragment.
        mNotebooksListFragment.setOnNotebooksListFragmentListener(this);
        // The middle and right panes may still be empty, so these lookups can yield null; the menu
        // methods check for that.
        mPagesListFragment = (PagesListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_notebooks_framelayout_middle);
        if (mPagesListFragment != null)
            mPagesListFragment.setOnPageClickListener(this);
        mPageDetailFragment = (PageDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_notebooks_framelayout_right);

        assert view != null;
        mThreePaneLayout = (ThreePaneLayout) view.findViewById(R.id.fragment_notebooks_three_pane_layout);

        // A view recreated while the left pane was collapsed is collapsed again. The work is
        // posted 100 ms later on the main looper, so it runs only after this method has returned
        // the view.
        if (!isLeftShowing) {  // hide the left pane again after a short delay
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mOnFragmentContentChangedListener.onLeftPaneInvisible(mNotebookTitle);
                    if (LanvonoApplication.is7InchPortrait(getActivity()))
                        mThreePaneLayout.hideLeftAndMiddle();
                    else
                        mThreePaneLayout.hideLeft();
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, 100);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Tells the host the left pane is visible again as this fragment goes away, so the host
        // does not stay in its collapsed state.
        mOnFragmentContentChangedListener.onLeftPaneVisible();
        super.onDestroy();
    }

    @Override
    public void onNotebookClick(int notebookId, String title, int projectId) {
        // Tablets show pages in the middle pane; other devices go to a separate activity.
        if (LanvonoApplication.isDeviceTablet(getActivity())) {  // for tablet devices
            mNotebookTitle = title;

            // First notebook click creates the pages list; later clicks reuse the same instance
            // and only ask it to load the new notebook.
            if (getChildFragmentManager().findFragmentById(R.id.fragment_notebooks_framelayout_middle) == null) {
                mPagesListFragment = PagesListFragment.newInstance(notebookId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_notebooks_framelayout_middle, mPagesListFragment).commit();
            } else 
                mPagesListFragment.loadPages(notebookId, projectId);
            // Runs after either branch, so a newly created pages list also reports page clicks
            // here.
            mPagesListFragment.setOnPageClickListener(this);
        } else {
            // The new activity receives the account values as extras, as it has no access to this
            // fragment's fields.
            Intent pagesListIntent = new Intent(getActivity(), PagesListActivity.class);
            pagesListIntent.putExtra("notebook_id", notebookId);
            pagesListIntent.putExtra("project_id", projectId);
            pagesListIntent.putExtra("title", title);

            pagesListIntent.putExtra("user_id", mUserId);
            pagesListIntent.putExtra("user_is_administrator", mUserIsAdministrator);
            pagesListIntent.putExtra("username", mUsername);
            pagesListIntent.putExtra("password", mPassword);
            pagesListIntent.putExtra("subdomain", mSubdomain);
            pagesListIntent.putExtra("ssl", mSsl);

            startActivity(pagesListIntent);
        }
    }

    @Override
    public void onPageClick(int pageId, int notebookId, int projectId) {
        // If the right frame is empty, a kept detail fragment is first pointed at the new page and
        // then placed in the frame; otherwise the detail already shown just loads the page.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_notebooks_framelayout_right) == null) {
            if (mPageDetailFragment == null)
                mPageDetailFragment = PageDetailFragment.newInstance(pageId, notebookId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
            else
                mPageDetailFragment.loadPage(pageId, notebookId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_notebooks_framelayout_right, mPageDetailFragment).commit();
        } else
            mPageDetailFragment.loadPage(pageId, notebookId, projectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);

        // Only the first page click after the left pane was shown collapses it; later clicks only
        // change the right pane. On 7-inch portrait screens the middle pane is hidden as well,
        // leaving the detail alone.
        if (isLeftShowing) {
            mOnFragmentContentChangedListener.onLeftPaneInvisible(mNotebookTitle);
            if (LanvonoApplication.is7InchPortrait(getActivity()))
                mThreePaneLayout.hideLeftAndMiddle();
            else
                mThreePaneLayout.hideLeft();
            isLeftShowing = false;
        }
    }

    @Override
    public void onLoadFinished() {
        mOnFragmentContentChangedListener.onLoadFinished();
    }

    @Override
    public void onRefreshButtonPressed() {
        // Refresh is passed only to the notebooks list; the pages and detail panes are not
        // reloaded here.
        mNotebooksListFragment.refreshData();
    }

    @Override
    public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket) {
        // The pages list belongs to a notebook of the previous project, so it is removed before
        // the notebooks list is switched to the new project.
        if (mPagesListFragment != null)
            getChildFragmentManager().beginTransaction().remove(mPagesListFragment).commit();
        mProjectId = projectId;
        mNotebooksListFragment.setProjectId(projectId);
    }

    @Override
    public boolean onBackKeyPressed() {
        // Returns false when the left pane is already shown, so the caller handles the back key
        // itself.
        boolean isHandled = true;

        // Reverses the collapse done in onPageClick and uses the same 7-inch portrait check, so
        // the same panes come back.
        if (!isLeftShowing) {  // if the left pane is hidden
            mOnFragmentContentChangedListener.onLeftPaneVisible();
            if (LanvonoApplication.is7InchPortrait(getActivity()))
                mThreePaneLayout.showLeftAndMiddle();
            else
                mThreePaneLayout.showLeft();
            mPagesListFragment.clearListSelection();
            isLeftShowing = true;
        } else
            isHandled = false;  // the left pane is already shown
        
        return isHandled;
    }

    /**
     * Factory method to create an instance of NotebooksFragment using the provided parameters.
     *
     * @param projectId ID of selected project. If is equal to -1, then all-project notebooks are shown.
     *                  Otherwise, selected project notebooks are shown.
     * @param userId ID of currently logged in user.
     * @param userIsAdministrator What type of account user has.
     * @param username Username of currently logged in user.
     * @param password Chosen user's password.
     * @param subdomain Subdomain of the account.
     * @param ssl Whether SSL is on or off.
     * @return A new instance of fragment NotebooksFragment.
     */
    public static NotebooksFragment newInstance(int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl) {
        NotebooksFragment notebooksFragment = new NotebooksFragment();

        // Values go into the arguments Bundle rather than fields, so onCreate can read them back
        // whenever the fragment is created.
        Bundle args = new Bundle();
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);

        notebooksFragment.setArguments(args);

        return notebooksFragment;
    }

    @Override
    public void setOnFragmentContentChangeListener(OnFragmentContentChangedListener listener) {
        // Forwards to the base class and also keeps its own reference for the callbacks in this
        // class.
        super.setOnFragmentContentChangeListener(listener);
        this.mOnFragmentContentChangedListener = listener;
    }

    @Override
    public boolean isLeftShowing() {
        return isLeftShowing;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each child that exists adds its menu items, in left, middle, right order.
        if (mNotebooksListFragment != null)
            mNotebooksListFragment.onCreateOptionsMenu(menu, inflater);
        if (mPagesListFragment != null)
            mPagesListFragment.onCreateOptionsMenu(menu, inflater);
        if (mPageDetailFragment != null)
            mPageDetailFragment.onCreateOptionsMenu(menu, inflater);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mNotebooksListFragment != null)
            mNotebooksListFragment.onPrepareOptionsMenu(menu);
        if (mPagesListFragment != null)
            mPagesListFragment.onPrepareOptionsMenu(menu);
        if (mPageDetailFragment != null)
            mPageDetailFragment.onPrepareOptionsMenu(menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mNotebooksListFragment != null)
            mNotebooksListFragment.onOptionsItemSelected(item);
        if (mPagesListFragment != null)
            mPagesListFragment.onOptionsItemSelected(item);
        if (mPageDetailFragment != null)
            mPageDetailFragment.onOptionsItemSelected(item);

        // The children's return values are ignored; the result is always the base class result.
        return super.onOptionsItemSelected(item);
    }
}
