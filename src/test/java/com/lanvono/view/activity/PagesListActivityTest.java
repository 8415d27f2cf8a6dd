/*
 * Opens PagesListActivity for notebook 1 of project 1 and PageDetailActivity, each built from the
 * extras its caller would send. One test checks the two-page list and a page's fields and HTML,
 * another a notebook attachment download carrying the account's login, and the last recovery from
 * a failed load. Robolectric does not launch started activities, so the next screen is built from
 * the intent the shadow captured. The failed load is staged by pointing the http.proxyPort system
 * property at port 1 and restoring it before the retry.
 */
package com.lanvono.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvono.LanvonoHost;
import com.lanvono.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesListActivityTest extends LanvonoHost {

    private PagesListActivity mActivity;

    // Notebook 1 of project 1 as NotebooksFragment opens it on phones
    private void open() {
        Intent intent = new Intent(mApplication, PagesListActivity.class).putExtra("notebook_id", 1)
                .putExtra("project_id", 1).putExtra("title", "Developer wiki").putExtra("user_id", USER_ID)
                .putExtra("user_is_administrator", false).putExtra("username", USERNAME)
                .putExtra("password", PASSWORD).putExtra("subdomain", SUBDOMAIN).putExtra("ssl", false);
        // The pages load asynchronously after setup, so callers wait on the list's count before
        // using it.
        mActivity = Robolectric.buildActivity(PagesListActivity.class, intent).setup().get();
    }

    private String text(PageDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheNotebooksPagesAndOpensOneWithItsContent() throws Exception {
        open();
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        waitFor("the pages", () -> list.getCount() == 2);
        assertEquals("Developer wiki", mActivity.getSupportActionBar().getTitle());

        // The adapter's item id is passed as the click's id, so the listener receives the id of
        // page 2 in the list.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent pageIntent = shadowOf(mActivity).getNextStartedActivity();
        PageDetailActivity page = Robolectric.buildActivity(PageDetailActivity.class, pageIntent).setup().get();
        waitFor("the page", () -> text(page, R.id.fragment_page_detail_text_title).length() > 0);

        assertEquals("Coding style", text(page, R.id.fragment_page_detail_text_title));
        assertEquals("Tom T", text(page, R.id.fragment_page_detail_text_author));
        assertEquals("Website", text(page, R.id.fragment_page_detail_text_project));
        assertEquals("1", text(page, R.id.fragment_page_detail_text_version));
        // The description is rendered with loadDataWithBaseURL, so its HTML is read from the
        // shadow's last call.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.fragment_page_detail_webview_description))
                .getLastLoadDataWithBaseURL().data.contains("Use four spaces."));
    }

    @Test
    public void downloadsANotebookAttachmentWithTheAccountsLogin() throws Exception {
        open();
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        waitFor("the pages", () -> list.getCount() == 2);

        // The attachments menu shows a dialog whose view is a ListView that fills asynchronously.
        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_pages_list_attachments);
        ListView attachments = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        waitFor("the attachments", () -> attachments.getCount() == 1);
        attachments.performItemClick(null, 0, attachments.getAdapter().getItemId(0));

        DownloadManager.Request request = shadowOf((DownloadManager) mApplication
                .getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        // The download request's first header must be Authorization. Fetching the URI with its
        // value returns the file's text.
        Pair<String, String> header = shadowOf(request).getRequestHeaders().get(0);
        assertEquals("Authorization", header.first);
        assertEquals("git clone, then run make setup\n",
                StubHttp.fetch("GET", shadowOf(request).getUri().toString(), header.second, null));
    }

    @Test
    public void aPageOpenedWithoutNetworkShowsOnRetry() throws Exception {
        // Nothing answers at the proxy's port: the initializer and the page fail
        String port = System.getProperty("http.proxyPort");
        // Every request in this activity now fails, so the error layout appears instead of the
        // page.
        System.setProperty("http.proxyPort", "1");
        Intent intent = new Intent(mApplication, PageDetailActivity.class).putExtra("page_id", 2)
                .putExtra("notebook_id", 1).putExtra("project_id", 1).putExtra("user_id", USER_ID)
                .putExtra("username", USERNAME).putExtra("password", PASSWORD).putExtra("subdomain", SUBDOMAIN);
        PageDetailActivity page = Robolectric.buildActivity(PageDetailActivity.class, intent).setup().get();
        waitFor("the error", () -> page.findViewById(R.id.fragment_page_detail_layout_error).getVisibility() == View.VISIBLE);
        Thread.sleep(300);   // both requests are over
        shadowOf(Looper.getMainLooper()).idle();

        // The old port is restored before the retry, so the retry reaches the stub server again.
        System.setProperty("http.proxyPort", port);
        // The error button must reload the page in the same activity instance.
        page.findViewById(R.id.fragment_page_detail_button_error).performClick();
        waitFor("the page", () -> text(page, R.id.fragment_page_detail_text_title).length() > 0);
        assertEquals("Tom T", text(page, R.id.fragment_page_detail_text_author));
    }
}
