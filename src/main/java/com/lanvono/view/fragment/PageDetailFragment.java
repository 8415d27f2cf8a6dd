/*
 * Shows one page with its title, project, author, dates, version and HTML body, and a retry panel
 * when loading fails. Two RoboSpice requests feed it: the user's initializer, which gives the
 * project and people maps, and the page itself. Each reply is stored in a field, and the page is
 * drawn only once both mPage and mInitializer are set, so either reply arriving second triggers
 * the drawing. onStart and onStop start and stop the SpiceManager, later starts reattach listeners
 * to pending requests, and loadPage switches the fragment to another page in place.
 */
package com.lanvono.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Initializer;
import com.lanvono.model.Page;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetPageRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class PageDetailFragment extends SherlockFragment {

    private static final String KEY_PAGE_ID = "page_id";
    private static final String KEY_NOTEBOOK_ID = "notebook_id";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    private TextView mAuthorTextView = null;
    private TextView mCreatedAtTextView = null;
    private TextView mProjectTextView = null;
    private TextView mTitleTextView = null;
    private TextView mUpdatedAtTextView = null;
    private TextView mVersionTextView = null;
    private WebView mDescriptionWebView = null;
    private ProgressBar mProgressBar = null;
    private RelativeLayout mConnectionErrorContainer = null;
    private ScrollView mContentContainer = null;

    private int mPageId = -1;
    private int mNotebookId = -1;
    private int mProjectId = -1;
    private int mUserId = -1;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;
    /**
     * isFirstRun stays true until the first onStart, and isLoadFinished turns true once a page or
     * initializer reply arrives. onCreateView reads both flags.
     */
    private boolean isFirstRun = true;
    private boolean isLoadFinished = false;

    /**
     * Both are kept so that whichever reply comes last can draw, and so that a rebuilt view can be
     * refilled without a request.
     */
    private Initializer mInitializer = null;
    private Page mPage = null;
    private SpiceManager mSpiceManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys must match those used by newInstance; a missing int reads as 0.
        mPageId = getArguments().getInt(KEY_PAGE_ID);
        mNotebookId = getArguments().getInt(KEY_NOTEBOOK_ID);
        mProjectId = getArguments().getInt(KEY_PROJECT_ID);
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // A cached initializer of any age is accepted, but ALWAYS_EXPIRED makes the page come from
        // the network every time.
        mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(),
                DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
        mSpiceManager.execute(new GetPageRequest(mPageId, mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new PageRequestListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_detail, container, false);

        assert view != null;

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_page_detail_progressbar);
        mConnectionErrorContainer = (RelativeLayout) view.findViewById(R.id.fragment_page_detail_layout_error);
        Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_page_detail_button_error);
        connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
        mContentContainer = (ScrollView) view.findViewById(R.id.fragment_page_detail_layout_content);
        mAuthorTextView = (TextView) view.findViewById(R.id.fragment_page_detail_text_author);
        mCreatedAtTextView = (TextView) view.findViewById(R.id.fragment_page_detail_text_created_at);
        mProjectTextView = (TextView) view.findViewById(R.id.fragment_page_detail_text_project);
        mTitleTextView = (TextView) view.findViewById(R.id.fragment_page_detail_text_title);
        mUpdatedAtTextView = (TextView) view.findViewById(R.id.fragment_page_detail_text_updated_at);
        mVersionTextView = (TextView) view.findViewById(R.id.fragment_page_detail_text_version);
        mDescriptionWebView = (WebView) view.findViewById(R.id.fragment_page_detail_webview_description);

        // The content is hidden until a render, so no empty fields show while the requests are
        // running.
        if(isFirstRun || !isLoadFinished) {
            mProgressBar.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.INVISIBLE);
        } else if(mPage != null)  // the loaded page again in the new views
            new PageRequestListener().onRequestSuccess(mPage);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        mSpiceManager.start(getActivity());

        // The first start skips this, since execute in onCreate already attached the listeners;
        // after a stop, pending requests need new listeners.
        if(!isFirstRun) {
            mSpiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(),
                    new InitializerRequestListener());
            mSpiceManager.addListenerIfPending(Page.class, getJsonCacheKey(), new PageRequestListener());
        } else {
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        // Paired with start in onStart, so RoboSpice work is tied to the started state.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    /*
     * Public static method for creating a new page detail fragment from given arguments.
     */
    public static PageDetailFragment newInstance(int pageId, int notebookId, int projectId, int userId, String username,
                                                 String password, String subdomain, boolean ssl) {
        PageDetailFragment pageDetailFragment = new PageDetailFragment();
        // Every field of the fragment comes from these arguments, since onCreate reads only them.
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE_ID, pageId);
        args.putInt(KEY_NOTEBOOK_ID, notebookId);
        args.putInt(KEY_PROJECT_ID, projectId);
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_PASSWORD, password);
        args.putString(KEY_SUBDOMAIN, subdomain);
        args.putBoolean(KEY_SSL, ssl);
        pageDetailFragment.setArguments(args);

        return pageDetailFragment;
    }

    /*
     * Public method that load and refresh the page content of the fragment.
     */
    public void loadPage(int pageId, int notebookId, int projectId, int userId, String username,
                         String password, String subdomain, boolean ssl) {
        // All fields are set before getJsonCacheKey is called, because the key is built from
        // mUserId and mPageId. Needs onCreateView to have run, since the spinner and content views
        // are used.
        mPageId = pageId;
        mNotebookId = notebookId;
        mProjectId = projectId;
        mUserId = userId;
        mUsername = username;
        mPassword = password;
        mSubdomain = subdomain;
        mSsl = ssl;
        isLoadFinished = false;
        mProgressBar.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.INVISIBLE);
        // The initializer is not fetched again; the one already held is used, even if userId
        // changed.
        mSpiceManager.execute(new GetPageRequest(mPageId, mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new PageRequestListener());
    }

    /*
     * Helper method for creating caching key to a user's page.
     */
    private String getJsonCacheKey() {
        // For example, user 7 and page 42 give "7_pages_42".
        return mUserId + "_pages_" + mPageId;
    }

    /*
     * Helper method for creating caching key to a user's initializer.
     */
    private String getInitializerJsonCacheKey() {
        return mUserId + "_initializer";
    }

    /*
     * RoboSpice implementation for getting a page object.
     */
    private class PageRequestListener implements RequestListener<Page> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // mPage is cleared so that a later initializer reply does not draw an old page.
            isLoadFinished = true;
            mPage = null;
            mContentContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Page page) {
            isLoadFinished = true;
            // Stored even when the initializer is still missing, so InitializerRequestListener can
            // draw it later.
            mPage = page;

            if(page != null && mInitializer != null) {  // else shown once the initializer arrives
                mConnectionErrorContainer.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mContentContainer.setVisibility(View.VISIBLE);

                if(mInitializer != null) {
                    // Lookups use the page's own project and author ids; a missing project leaves
                    // the project label as it was.
                    Project project = mInitializer.getProjectsMap().get(page.getProjectId());
                    Person author = mInitializer.getPeopleMap().get(page.getAuthorId());
                    String projectTitle = null;
                    String projectTheme = null;

                    if(project != null) {
                        projectTitle = project.getTitle();
                        projectTheme = project.getTheme();
                        mProjectTextView.setText(projectTitle);
                        int colorId = Project.getColorId(projectTheme);
                        // The theme string maps to a color resource id, which is turned into an
                        // actual color through the activity's resources.
                        mProjectTextView.setBackgroundColor(getActivity().getResources().getColor(colorId));
                    }

                    String authorName = "";

                    if(author != null)
                        authorName = author.getFirstName() + " " + author.getLastName();

                    String createdAt = page.getCreatedAt();
                    String description = page.getBody();
                    String title = page.getTitle();
                    String updatedAt = page.getUpdatedAt();
                    int version = page.getVersion();
                    mAuthorTextView.setText(authorName);
                    // Both dates arrive as ISO strings and are converted for display by
                    // LanvonoApplication.
                    mCreatedAtTextView.setText(LanvonoApplication.convertISODateTime(createdAt));
                    mTitleTextView.setText(title);
                    mUpdatedAtTextView.setText(LanvonoApplication.convertISODateTime(updatedAt));
                    mVersionTextView.setText(String.valueOf(version));
                    // The body is HTML, so it is loaded into the WebView with an about:blank base
                    // URL and UTF-8 encoding, not set as plain text.
                    mDescriptionWebView.loadDataWithBaseURL("about:blank", description, "text/html", "utf-8", null);
                }
            }
        }
    }

    /*
     * RoboSpice implementation for getting an initializer represent the user information.
     */
    private class InitializerRequestListener implements RequestListener<Initializer> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The page cannot be drawn without the initializer, so this failure shows the retry
            // panel even if the page has arrived.
            isLoadFinished = true;
            mContentContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Initializer initializer) {
            if(initializer != null) {
                mInitializer = initializer;
                // When the page came first, it is drawn now; otherwise the page reply draws when
                // it arrives.
                if(mPage != null)
                    new PageRequestListener().onRequestSuccess(mPage);
            }
        }
    }

    /*
     * OnClickListener for the connection error button with its functionality.
     */
    private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The panel is hidden and the spinner shown before both replies, which switch them
            // back.
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            // The initializer is fetched again only if it never arrived, and the page is always
            // fetched fresh.
            if(mInitializer == null)
                mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(),
                        DurationInMillis.ALWAYS_RETURNED, new InitializerRequestListener());
            mSpiceManager.execute(new GetPageRequest(mPageId, mNotebookId, mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                    getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new PageRequestListener());
        }
    };
}
