/*
 * Shows ticket reports, the tickets of one report and one ticket's detail as three child fragments
 * in a three-pane layout. On a tablet a report click fills the middle pane and a ticket click
 * fills the right pane. It then hides the left pane, or the left and middle panes on a 7-inch
 * portrait screen, after 100 ms; the back key shows them again. On other devices a report click
 * starts a separate activity instead. The project, user and login values arrive as arguments and
 * are passed to every child and launched activity, and isLeftShowing records which panes are
 * visible.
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
import com.lanvono.view.activity.EditTicketActivity;
import com.lanvono.view.activity.TicketsListActivity;
import com.lanvono.view.widget.ThreePaneLayout;

public class TicketsFragment extends BaseFragment implements TicketReportsListFragment.OnReportsListFragmentListener,
                                                             TicketsListFragment.OnTicketClickListener, TicketDetailFragment.OnTicketDetailFragmentListener
{
    /* Private constants */
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";
    private static final String KEY_CAN_ADD_TICKET = "can_add_ticket";
    private static final String KEY_USER_IS_ADMINISTRATOR = "user_is_administrator";
    /**
     * Request codes for startActivityForResult; onActivityResult reloads the tickets list only for
     * these two codes.
     */
    private static final int CODE_TICKET_DETAIL = 1;
    private static final int CODE_TICKET_NEW = 2;


    /* Private members */
    private ThreePaneLayout mThreePaneLayout = null;
    /**
     * True while the left pane is shown; kept across recreation because the instance is retained,
     * so onCreateView can hide the pane again.
     */
    public boolean isLeftShowing = true;
    /**
     * Stays -1 until a report is clicked on a tablet; the tickets list is reloaded with it after a
     * ticket is edited, created or deleted.
     */
    private int mReportId = -1;
    private int mProjectId = -1;
    private int mUserId = -1;
    private boolean mUserIsAdministrator = false;
    /**
     * Title handed to the host listener whenever the left pane is hidden.
     */
    private String mReportTitle = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;
    private boolean canAddTicket = false;

    /**
     * Child fragments; each stays null until it is created here or taken back from the child
     * fragment manager.
     */
    private TicketReportsListFragment mTicketReportsListFragment = null;
    private TicketsListFragment mTicketsListFragment = null;
    private TicketDetailFragment mTicketDetailFragment = null;


    /* Override Android lifecycle functions */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With the instance retained, fields such as isLeftShowing, mReportId and mReportTitle
        // survive configuration changes, and onCreate reads the arguments only when the fragment
        // is first created.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // A missing key gives the Bundle default: 0 for ints, false for booleans and null for
        // strings.
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUserIsAdministrator = getArguments().getBoolean(KEY_USER_IS_ADMINISTRATOR);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);
        canAddTicket = getArguments().getBoolean(KEY_CAN_ADD_TICKET);
    }  // function onCreate()


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_tickets, container, false);

        // After recreation the child manager already holds the report list in the left slot, so it
        // is created and added only when that slot is empty; this avoids stacking a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_left) == null)
        {
            mTicketReportsListFragment = TicketReportsListFragment.newInstance(mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_tickets_framelayout_left, mTicketReportsListFragment).commit();
        }
        else
            mTicketReportsListFragment = (TicketReportsListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_left);

        // Set on both paths so a restored child calls back into this instance.
        mTicketReportsListFragment.setOnReportsListFragmentListener(this);

        // Take back the tickets list and ticket detail panes the child manager restored
        if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_middle) != null)
        {
            mTicketsListFragment = (TicketsListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_middle);
            mTicketsListFragment.setOnTicketClickListener(this);
        }  // if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_middle) != null)
        if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right) != null)
        {
            mTicketDetailFragment = (TicketDetailFragment)getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right);
            mTicketDetailFragment.setOnTicketDetailFragmentListener(this);
        }  // if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right) != null)

        assert view != null;
        mThreePaneLayout = (ThreePaneLayout)view.findViewById(R.id.fragment_tickets_three_pane_layout);

        // If the panes were hidden before recreation, hide them again. The Runnable is posted with
        // a 100 ms delay, so it runs after this method has returned the inflated view.
        if (isLeftShowing == false)
        {
            Runnable run = new Runnable()
            {
                public void run()
                {
                    mOnFragmentContentChangedListener.onLeftPaneInvisible(mReportTitle);
                    // A 7-inch portrait screen hides the left and middle panes, leaving only the
                    // detail; other screens hide only the left pane.
                    if (LanvonoApplication.is7InchPortrait(getActivity()) == true)
                        mThreePaneLayout.hideLeftAndMiddle();
                    else
                        mThreePaneLayout.hideLeft();
                }  // function run()
            };  // run()
            new Handler(Looper.getMainLooper()).postDelayed(run, 100);
        }  // if (isLeftShowing == false)

        return view;
    }  // function onCreateView()


    public void onDestroy()
    {
        // Lets the host restore its left-pane state before this fragment goes away.
        mOnFragmentContentChangedListener.onLeftPaneVisible();
        super.onDestroy();
    }  // function onDestroy()


    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {
        // Results are handled only on tablets, where the tickets list lives in this fragment; on
        // other devices the call does nothing here.
        if (LanvonoApplication.isDeviceTablet(getActivity()) == true)
        {
            if ((requestCode == CODE_TICKET_DETAIL) || (requestCode == CODE_TICKET_NEW))
            {
                // The tickets list only exists once a report has been selected
                if ((resultCode == getActivity().RESULT_OK) && (mTicketsListFragment != null))
                {
                    mTicketsListFragment.loadReportTicketsList(mReportId, mProjectId);
                }  // if ((resultCode == getActivity().RESULT_OK) && (mTicketsListFragment != null))
            }  // if ((requestCode == CODE_TICKET_DETAIL) || (requestCode == CODE_TICKET_NEW))


            // After super, the result is forwarded to the detail child if one sits in the right
            // slot. This relies on mTicketDetailFragment being that same child, as onCreateView
            // and onTicketClick keep it.
            super.onActivityResult(requestCode, resultCode, dataIntent);


            if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right) != null)
                mTicketDetailFragment.onActivityResult(requestCode, resultCode, dataIntent);
        }  // if (LanvonoApplication.isDeviceTablet(getActivity()) == true)
    }  // function onActivityResult()


    /* Override TicketReportsListFragment.OnReportsListFragmentListener functions */
    public void onReportClick(int reportId, String reportTitle)
    {
        // Tablet path: the report id and title are stored for later reloads and for the title
        // passed when the left pane hides.
        if (LanvonoApplication.isDeviceTablet(getActivity()) == true)
        {
            mReportId = reportId;
            mReportTitle = reportTitle;

            // The first click creates the middle list; later clicks reload the existing one. For
            // example, clicking report 5 and then report 7 keeps one TicketsListFragment, reloaded
            // with 7.
            if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_middle) == null)
            {
                mTicketsListFragment = TicketsListFragment.newReportInstance(reportId, mProjectId, mUserId, mUsername, mPassword, mSubdomain, mSsl);
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_tickets_framelayout_middle, mTicketsListFragment).commit();
            }
            else
                mTicketsListFragment.loadReportTicketsList(reportId, mProjectId);

            // Set on both paths so a reused list also reports ticket clicks here.
            mTicketsListFragment.setOnTicketClickListener(this);
        }  // if (LanvonoApplication.isDeviceTablet(getActivity()) == true)
        else
        {
            // Other devices: the report is opened in TicketsListActivity, with the report id and
            // title under "report_id" and "title" plus the same project, user and login values.
            Intent ticketListIntent = new Intent(getActivity(), TicketsListActivity.class);
            ticketListIntent.putExtra("report_id", reportId);
            ticketListIntent.putExtra(KEY_PROJECT_ID, mProjectId);
            ticketListIntent.putExtra("title", reportTitle);
            ticketListIntent.putExtra(KEY_USER_ID, mUserId);
            ticketListIntent.putExtra(KEY_USER_IS_ADMINISTRATOR, mUserIsAdministrator);
            ticketListIntent.putExtra(KEY_USERNAME, mUsername);
            ticketListIntent.putExtra(KEY_PASSWORD, mPassword);
            ticketListIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
            ticketListIntent.putExtra(KEY_SSL, mSsl);

            startActivityForResult(ticketListIntent, CODE_TICKET_DETAIL);
        }  // else if (LanvonoApplication.isDeviceTablet(getActivity()) == true)
    }  // function onReportClick()


    /* Override TicketsListFragment.OnTicketClickListener functions */
    public void onTicketClick(int ticketId, int projectId)
    {
        // Three cases: the right slot is empty and no detail is held, so one is created; a detail
        // is held but not in the slot, so it is reloaded and put back; or it is already shown, so
        // it is just reloaded in place.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right) == null)
        {
            if (mTicketDetailFragment == null)
            {
                mTicketDetailFragment = TicketDetailFragment.newInstance(ticketId, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
                mTicketDetailFragment.setOnTicketDetailFragmentListener(this);
            }  // if (mTicketDetailFragment == null)
            else
                mTicketDetailFragment.loadTicket(ticketId, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_tickets_framelayout_right, mTicketDetailFragment).commit();
        }  // if (getChildFragmentManager().findFragmentById(R.id.fragment_tickets_framelayout_right) == null)
        else
            mTicketDetailFragment.loadTicket(ticketId, projectId, mUserId, mUserIsAdministrator, mUsername, mPassword, mSubdomain, mSsl);

        // Panes are hidden only on the first ticket click after the left pane was shown; later
        // clicks change only the detail. The flag is cleared at once, so a second click within the
        // 100 ms delay posts no second hide.
        if (isLeftShowing == true)
        {
            mOnFragmentContentChangedListener.onLeftPaneInvisible(mReportTitle);
            Runnable run = new Runnable()
            {
                public void run()
                {
                    if (LanvonoApplication.is7InchPortrait(getActivity()) == true)
                        mThreePaneLayout.hideLeftAndMiddle();
                    else
                        mThreePaneLayout.hideLeft();
                }  // function run()
            };  // run()
            new Handler(Looper.getMainLooper()).postDelayed(run, 100);
            isLeftShowing = false;
        }  // if (isLeftShowing == true)
    }  // function onTicketClick()


    /* Override TicketDetailFragment.OnTicketDetailFragmentListener functions */
    public void onTicketDeleted()
    {
        // After a delete, the list is reloaded for the current report, and the back-key path shows
        // the left pane again and clears the list selection.
        mTicketsListFragment.loadReportTicketsList(mReportId, mProjectId);
        onBackKeyPressed();
    }  // onTicketDeleted()


    public void onTicketEdited()
    {
        // After an edit, the list and the open detail are both refreshed in place.
        mTicketsListFragment.loadReportTicketsList(mReportId, mProjectId);
        mTicketDetailFragment.refreshContent();
    }  // onTicketEdited()


    /* Override listener functions */
    public void onLoadFinished()
    {
        // Passes the child's load-finished signal on to the host.
        mOnFragmentContentChangedListener.onLoadFinished();
    }  // onLoadFinished()


    /* Public functions */
    public void onRefreshButtonPressed()
    {
        // Only the report list is refreshed; the middle and right panes keep their content.
        mTicketReportsListFragment.refreshData();
    }  // function onRefreshButtonPressed()


    /**
     * The middle list is removed so tickets of the old project are not left on screen. The report
     * list then takes the new project id, and the menu is rebuilt so the new-ticket item follows
     * the new canAddTicket.
     */
    public void onProjectIdChanged(int projectId, boolean canAddMessage, boolean canAddTicket)
    {
        if (mTicketsListFragment != null)
            getChildFragmentManager().beginTransaction().remove(mTicketsListFragment).commit();
        mProjectId = projectId;
        mTicketReportsListFragment.setProjectId(projectId);
        this.canAddTicket = canAddTicket;

        getSherlockActivity().invalidateOptionsMenu();
    }  // function onProjectIdChanged()


    /**
     * Returns true only when hidden panes were shown again, so the host should handle back itself
     * when this returns false.
     */
    public boolean onBackKeyPressed()
    {
        boolean consumed = false;

        if (isLeftShowing == false)
        {
            mOnFragmentContentChangedListener.onLeftPaneVisible();
            // Mirrors the hide step: a 7-inch portrait screen shows the left and middle panes
            // again, other screens only the left.
            if (LanvonoApplication.is7InchPortrait(getActivity()) == true)
                mThreePaneLayout.showLeftAndMiddle();
            else
                mThreePaneLayout.showLeft();
            // Clears the highlighted row, since no ticket is the focus once the list is fully
            // shown.
            mTicketsListFragment.clearListSelection();
            isLeftShowing = true;
            consumed = true;
        }  // if (isLeftShowing == false)

        return consumed;
    }  // function onBackKeyPressed()


    /**
     * Packs every value into arguments that onCreate reads back, so the framework can recreate the
     * fragment with the same values.
     */
    public static TicketsFragment newInstance(int projectId, int userId, boolean userIsAdministrator, String username, String password, String subdomain, boolean ssl,
                                              boolean canAddTicket)
    {
        TicketsFragment ticketsFragment = new TicketsFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putBoolean(KEY_USER_IS_ADMINISTRATOR, userIsAdministrator);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        args.putBoolean(KEY_CAN_ADD_TICKET, canAddTicket);
        ticketsFragment.setArguments(args);

        return ticketsFragment;
    }  // function newInstance()


    public boolean isLeftShowing()
    {
        return isLeftShowing;
    }  // function isLeftShowing()


    /**
     * The children's menu items are added first, then this fragment's own menu. The new-ticket
     * item stays visible only when the paid-version check and canAddTicket are both true.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);

        if (mTicketReportsListFragment != null)
            mTicketReportsListFragment.onCreateOptionsMenu(menu, menuInflater);

        if (mTicketDetailFragment != null)
            mTicketDetailFragment.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.fragment_tickets, menu);

        if (LanvonoApplication.isPaidVersion(getActivity()) == false)
            menu.findItem(R.id.menu_fragment_tickets_new_ticket).setVisible(false);
        else
        {
            MenuItem mi_newTicket = menu.findItem(R.id.menu_fragment_tickets_new_ticket);
            if (canAddTicket == false)
                mi_newTicket.setVisible(false);
        }  // else if (LanvonoApplication.isPaidVersion(getActivity()) == false)
    }  // function onCreateOptionsMenu()


    /**
     * Forwards to both children when present before calling super.
     */
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (mTicketReportsListFragment != null)
            mTicketReportsListFragment.onPrepareOptionsMenu(menu);

        if (mTicketDetailFragment != null)
            mTicketDetailFragment.onPrepareOptionsMenu(menu);

        super.onPrepareOptionsMenu(menu);
    }  // function onPrepareOptionsMenu()


    /**
     * Every selection goes to both children, and their return values are ignored. Only the
     * new-ticket item is consumed here: it opens EditTicketActivity with CODE_TICKET_NEW, so on a
     * tablet a RESULT_OK reloads the tickets list.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        if (mTicketReportsListFragment != null)
            mTicketReportsListFragment.onOptionsItemSelected(item);

        if (mTicketDetailFragment != null)
            mTicketDetailFragment.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_fragment_tickets_new_ticket)
        {
            Intent addTicketIntent = new Intent(getActivity(), EditTicketActivity.class);
            addTicketIntent.putExtra(KEY_PROJECT_ID, mProjectId);
            addTicketIntent.putExtra(KEY_USER_ID, mUserId);
            addTicketIntent.putExtra(KEY_USERNAME, mUsername);
            addTicketIntent.putExtra(KEY_PASSWORD, mPassword);
            addTicketIntent.putExtra(KEY_SUBDOMAIN, mSubdomain);
            addTicketIntent.putExtra(KEY_SSL, mSsl);

            startActivityForResult(addTicketIntent, CODE_TICKET_NEW);

            consumed = true;
        }  // if (item.getItemId() == R.id.menu_fragment_tickets_new_ticket)
        else
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }  // function onOptionsItemSelected()

}  // class TicketsFragment
