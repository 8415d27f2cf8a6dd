/*
 * Each test stores the tester's account and starts MainActivity with an ACTION_SEARCH intent built
 * by search(), then waits on the results list inside the content fragment. Later searches reach
 * the same activity through mController.newIntent. open(type) taps the first result of a kind and
 * returns the intent for the detail screen it started, and the tests check that intent's class and
 * ids. Under sw600dp the first result opens beside the list, and an edit result handed back to the
 * activity reloads the search.
 */
package com.lanvono.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lanvono.LanvonoHost;
import com.lanvono.R;
import com.lanvono.contentprovider.LanvonoContentProvider;
import com.lanvono.database.UsersTable;
import com.lanvono.model.Result;
import com.lanvono.view.fragment.TicketDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Search, a feature of the paid build: MainActivity receives the search the menus' SearchView sends and lists
 * the results, which open their details.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends LanvonoHost {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** A search as the ticket screens send it: the query with their project (all) and account. */
    private static Intent search(String query, String password) {
        // The password is a parameter so a test can send a wrong one and get the search refused.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra("project_id", -1).putExtra("user_id", USER_ID).putExtra("user_is_administrator", false)
                .putExtra("username", USERNAME).putExtra("password", password)
                .putExtra("subdomain", SUBDOMAIN).putExtra("ssl", false);
    }

    /** The program started by a search, with the usual test user's account stored. */
    private void start(Intent intent) {
        // The account is stored before the activity is built, because setup runs onCreate in the
        // same call.
        ContentValues values = new ContentValues();
        values.put(UsersTable.ID, USER_ID);
        values.put(UsersTable.USERNAME, USERNAME);
        values.put(UsersTable.PASSWORD, PASSWORD);
        values.put(UsersTable.SUBDOMAIN, SUBDOMAIN);
        values.put(UsersTable.SSL, 0);
        values.put(UsersTable.IS_ADMINISTRATOR, 0);
        mApplication.getContentResolver().insert(LanvonoContentProvider.CONTENT_URI_USERS, values);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
    }

    private ListView results() {
        return (ListView) mActivity.findViewById(R.id.fragment_results_list_listview);
    }

    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.activity_main_framelayout_content);
    }

    private boolean emptyViewShows() {
        // Both checks are needed: right after a new search the count is already 0 while the empty
        // text is still INVISIBLE. So only a finished empty or refused search satisfies this.
        return results().getCount() == 0
                && mActivity.findViewById(R.id.fragment_results_list_text_empty).getVisibility() == View.VISIBLE;
    }

    /** Clicks the first result of the type, as a tap does, and returns the screen it started. */
    private Intent open(String type) {
        ListView list = results();
        for (int position = 0; position < list.getCount(); position++) {
            // Matches the Result's type string, such as "Ticket" or "Comment", and takes the first
            // match in list order.
            if (((Result) list.getAdapter().getItem(position)).getType().equals(type)) {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                // Lets work posted by the click run before the started activity is read.
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(mActivity).getNextStartedActivity();
            }
        }
        // Fails the test when no result of that kind is listed.
        throw new AssertionError("No " + type + " result");
    }

    @Test
    public void aWordOfASeededTicketFindsItAndOpensIt() throws Exception {
        start(search("privacy", PASSWORD));
        // results() is null until the results fragment's view exists, so it is checked first.
        waitFor("the results", () -> results() != null && results().getCount() == 1);

        Intent intent = open("Ticket");
        assertEquals(TicketDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.getIntExtra("ticket_id", 0));
        // The detail intent carries the ticket's own project, 1, rather than the search's -1,
        // along with the account.
        assertEquals(1, intent.getIntExtra("project_id", 0));
        assertEquals(USERNAME, intent.getStringExtra("username"));
    }

    @Test
    public void aNewSearchReloadsTheResultsAndARefusedOrEmptyOneShowsTheEmptyView() throws Exception {
        start(search("privacy", PASSWORD));
        waitFor("the results", () -> results() != null && results().getCount() == 1);
        Fragment searchable = content();

        // The new query reaches the running activity. It must reload the list, which ends empty.
        mController.newIntent(search("no such words", PASSWORD));
        waitFor("no results", this::emptyViewShows);

        mController.newIntent(search("privacy", "wrong"));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.fragment_results_list_text_empty).getVisibility());
        waitFor("the refusal", this::emptyViewShows);
        // A refused search must reuse the same content fragment rather than replace it.
        assertSame(searchable, content());
    }

    @Test
    public void eachKindOfResultOpensItsDetail() throws Exception {
        start(search("e", PASSWORD));
        // A one-letter query matches items of several kinds, from which open picks one of each.
        waitFor("the results", () -> results() != null && results().getCount() > 5);

        Intent intent = open("Message");
        assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(201, intent.getIntExtra("message_id", 0));

        // A comment opens its parent: the first is on ticket 101
        intent = open("Comment");
        assertEquals(TicketDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("ticket_id", 0));

        intent = open("Page");
        assertEquals(PageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("page_id", 0));
        assertEquals(1, intent.getIntExtra("notebook_id", 0));

        intent = open("Changeset");
        assertEquals(ChangesetDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a1b2c3d4e5", intent.getStringExtra("commit"));
        assertEquals(1, intent.getIntExtra("repository_id", 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsAnEditedTicketReloadsTheResults() throws Exception {
        start(search("privacy", PASSWORD));
        // The first result opens by itself on tablets, beside the list
        waitFor("the ticket", () -> content().getChildFragmentManager()
                .findFragmentById(R.id.fragment_searchable_framelayout_right) != null);
        Fragment detail = content().getChildFragmentManager().findFragmentById(R.id.fragment_searchable_framelayout_right);

        // The detail pane starts the edit from the activity, which hands the result on
        ((TicketDetailFragment) detail).onOptionsItemSelected(new ActionMenuItem(mActivity, 0, R.id.menu_fragment_ticket_detail_edit, 0, 0, null));
        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Stands in for the edit screen by changing ticket 102 on the server. Its description no
        // longer holds "privacy", so reloading the same search finds nothing.
        StubHttp.fetch("PUT", StubHttp.API + "projects/1/tickets/102", StubHttp.basic(USERNAME, PASSWORD),
                "{\"ticket\":{\"description\":\"Fixed.\"}}");
        // Handing RESULT_OK to the activity must reach the search, whose reload then shows the
        // empty view.
        shadowOf(mActivity).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor("no results", this::emptyViewShows);
    }
}
