/*
 * Shows one changeset's author, date, repository, revision and HTML message, looked up either by
 * changeset id or by commit. onCreate reads the arguments written by one of the newInstance
 * factories and issues two RoboSpice requests: one for the initializer, which holds the people and
 * repositories maps, and one for the changeset. The two listeners share mInitializer and
 * mChangeset, and whichever of them finishes second fills the screen. A failed request, or a null
 * changeset, swaps the content for an error container whose button re-issues what is still
 * missing. Once the view exists, a host can call loadChangeset to show another changeset in the
 * same instance.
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
import com.lanvono.model.Changeset;
import com.lanvono.model.Initializer;
import com.lanvono.model.Person;
import com.lanvono.model.Repository;
import com.lanvono.request.GetChangesetCommitRequest;
import com.lanvono.request.GetChangesetRequest;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class ChangesetDetailFragment extends SherlockFragment {

    private static final String KEY_CHANGESET_ID = "changeset_id";
    private static final String KEY_COMMIT = "commit";
    private static final String KEY_REPOSITORY_ID = "repository_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SUBDOMAIN = "subdomain";
    private static final String KEY_SSL = "ssl";

    private TextView mAuthorTextView = null;
    private TextView mCreatedAtTextView = null;
    private TextView mRepositoryTextView = null;
    private TextView mTitleTextView = null;
    private WebView mDescriptionWebView = null;

    private ProgressBar mProgressBar = null;
    private RelativeLayout mConnectionErrorContainer = null;
    private ScrollView mContentContainer = null;

    private String mCommit = null;
    /**
     * -1 means "no id": commit mode is then chosen in onCreate, in loadChangeset(String, ...) and
     * in the retry button.
     */
    private int mChangesetId = -1;
    private int mRepositoryId = -1;
    private int mUserId = -1;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;

    /**
     * Stays true until the first onStart, so that onStart only re-attaches listeners on later
     * starts, after the requests issued in onCreate.
     */
    private boolean isFirstRun = true;
    /**
     * Set by any listener callback; used in onCreateView to decide whether a recreated view must
     * show the progress bar again.
     */
    private boolean isLoadFinished = false;

    /**
     * Filled by InitializerRequestListener and needed to turn the changeset's author and
     * repository ids into names.
     */
    private Initializer mInitializer = null;
    /**
     * The last changeset received, held so the initializer listener can render it if it arrives
     * first.
     */
    private Changeset mChangeset = null;

    private SpiceManager mSpiceManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets inflated view arguments
        mCommit = getArguments().getString(KEY_COMMIT);
        // The commit factory never writes this key, so the default of -1 is returned and the
        // commit branch below is taken.
        mChangesetId = getArguments().getInt(KEY_CHANGESET_ID, -1);
        // Bundle.getInt without a default returns 0 when the key is absent.
        mRepositoryId = getArguments().getInt(KEY_REPOSITORY_ID);
        mUserId = getArguments().getInt(KEY_USER_ID);
        mUsername = getArguments().getString(KEY_USERNAME);
        mPassword = getArguments().getString(KEY_PASSWORD);
        mSubdomain = getArguments().getString(KEY_SUBDOMAIN);
        mSsl = getArguments().getBoolean(KEY_SSL);

        // Creates SpiceManager instance and fetch data over the network
        mSpiceManager = new SpiceManager(LanvonoSpiceService.class);
        // With ALWAYS_RETURNED, a cached initializer under this key is served whatever its age, so
        // the network is used only when nothing is cached; the changeset requests use
        // ALWAYS_EXPIRED and so are always fetched again.
        mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl),
                getInitializerJsonCacheKey(),
                DurationInMillis.ALWAYS_RETURNED,
                new InitializerRequestListener());

        // An id wins over a commit; if neither is set, only the initializer is requested and
        // nothing is ever rendered.
        if (mChangesetId != -1) {
            // Executes request for changeset
            mSpiceManager.execute(new GetChangesetRequest(
                    mChangesetId,
                    mRepositoryId,
                    mUsername,
                    mPassword,
                    mSubdomain,
                    mSsl),
                    getJsonCacheKey(),
                    DurationInMillis.ALWAYS_EXPIRED,
                    new ChangesetRequestListener());
        } else if (mCommit != null) {
            // Executes request for changeset commit
            mSpiceManager.execute(new GetChangesetCommitRequest(
                    mCommit,
                    mRepositoryId,
                    mUsername,
                    mPassword,
                    mSubdomain,
                    mSsl),
                    getCommitJsonCacheKey(),
                    DurationInMillis.ALWAYS_EXPIRED,
                    new ChangesetRequestListener());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines inflated view
        View view = inflater.inflate(R.layout.fragment_changeset_detail, container, false);
        assert view != null;

        // Gets progress bar from view
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_changeset_detail_progressbar);

        // Gets connection error container from view
        mConnectionErrorContainer = (RelativeLayout) view.findViewById(R.id.fragment_changeset_detail_layout_error);

        Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_changeset_detail_button_error);
        connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);

        // Gets content views filled after the request
        mContentContainer = (ScrollView) view.findViewById(R.id.fragment_changeset_detail_layout_content);
        mAuthorTextView = (TextView) view.findViewById(R.id.fragment_changeset_detail_text_author);
        mCreatedAtTextView = (TextView) view.findViewById(R.id.fragment_changeset_detail_text_created_at);
        mRepositoryTextView = (TextView) view.findViewById(R.id.fragment_changeset_detail_text_repository);
        mTitleTextView = (TextView) view.findViewById(R.id.fragment_changeset_detail_text_title);
        mDescriptionWebView = (WebView) view.findViewById(R.id.fragment_changeset_detail_webview_description);

        // After a finished load, a recreated view is not forced into the loading state, and the
        // layout's own visibilities apply.
        if (isFirstRun || !isLoadFinished) {
            // Shows progress bar while data is loading
            mProgressBar.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds to the spice service; it must run before addListenerIfPending below.
        mSpiceManager.start(getActivity());

        // On a restart the requests may still be in flight, so fresh listeners are attached to any
        // request pending under each key; both changeset keys are tried because either mode may be
        // in use.
        if (!isFirstRun) {
            mSpiceManager.addListenerIfPending(
                    Initializer.class,
                    getInitializerJsonCacheKey(),
                    new InitializerRequestListener());

            mSpiceManager.addListenerIfPending(
                    Changeset.class,
                    getJsonCacheKey(),
                    new ChangesetRequestListener());

            mSpiceManager.addListenerIfPending(
                    Changeset.class,
                    getCommitJsonCacheKey(),
                    new ChangesetRequestListener());
        } else {
            isFirstRun = false;
        }
    }

    @Override
    public void onStop() {
        // Paired with start() in onStart, so the service is bound only while the fragment is
        // started.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Id mode: no commit is stored, so mCommit stays null.
     */
    public static ChangesetDetailFragment newInstance(int changesetId, int repositoryId, int userId,
                                                      String username, String password, String subdomain, boolean ssl) {
        ChangesetDetailFragment changesetDetailFragment = new ChangesetDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(KEY_CHANGESET_ID, changesetId);
        arguments.putInt(KEY_REPOSITORY_ID, repositoryId);
        arguments.putInt(KEY_USER_ID, userId);
        arguments.putString(KEY_USERNAME, username);
        arguments.putString(KEY_PASSWORD, password);
        arguments.putString(KEY_SUBDOMAIN, subdomain);
        arguments.putBoolean(KEY_SSL, ssl);

        changesetDetailFragment.setArguments(arguments);

        return changesetDetailFragment;
    }

    /**
     * Commit mode: no id is stored, so mChangesetId reads back as -1 in onCreate.
     */
    public static ChangesetDetailFragment newInstance(String commit, int repositoryId, int userId,
                                                      String username, String password, String subdomain, boolean ssl) {
        ChangesetDetailFragment changesetDetailFragment = new ChangesetDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putString(KEY_COMMIT, commit);
        arguments.putInt(KEY_REPOSITORY_ID, repositoryId);
        arguments.putInt(KEY_USER_ID, userId);
        arguments.putString(KEY_USERNAME, username);
        arguments.putString(KEY_PASSWORD, password);
        arguments.putString(KEY_SUBDOMAIN, subdomain);
        arguments.putBoolean(KEY_SSL, ssl);

        changesetDetailFragment.setArguments(arguments);

        return changesetDetailFragment;
    }

    /**
     * Requires onCreate and onCreateView to have run, since it uses mSpiceManager and the views.
     * mCommit is left as it was, but the retry button still takes the id path because mChangesetId
     * is no longer -1.
     */
    public void loadChangeset(int changesetId, int repositoryId, int userId,
                              String username, String password, String subdomain, boolean ssl) {
        // Sets inflated view arguments as class fields
        this.mChangesetId = changesetId;
        this.mRepositoryId = repositoryId;
        this.mUserId = userId;
        this.mUsername = username;
        this.mPassword = password;
        this.mSubdomain = subdomain;
        this.mSsl = ssl;

        // Shows spinning progress bar
        mProgressBar.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.INVISIBLE);

        // Requests the changeset data
        mSpiceManager.execute(new GetChangesetRequest(
                mChangesetId,
                mRepositoryId,
                mUsername,
                mPassword,
                mSubdomain,
                mSsl),
                getJsonCacheKey(),
                DurationInMillis.ALWAYS_EXPIRED,
                new ChangesetRequestListener());
    }

    public void loadChangeset(String commit, int repositoryId, int userId, String username,
                              String password, String subdomain, boolean ssl) {
        // Sets inflated view arguments as class fields
        this.mCommit = commit;
        // Forces commit mode for the retry button and for later checks, even if an id was shown
        // before.
        this.mChangesetId = -1;
        this.mRepositoryId = repositoryId;
        this.mUserId = userId;
        this.mUsername = username;
        this.mPassword = password;
        this.mSubdomain = subdomain;
        this.mSsl = ssl;

        // Shows spinning progress bar
        mProgressBar.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.INVISIBLE);

        // Requests the changeset data by commit
        mSpiceManager.execute(new GetChangesetCommitRequest(
                mCommit,
                mRepositoryId,
                mUsername,
                mPassword,
                mSubdomain,
                mSsl),
                getCommitJsonCacheKey(),
                DurationInMillis.ALWAYS_EXPIRED,
                new ChangesetRequestListener());
    }

    /**
     * For user 7 and changeset 42 this gives "7_changesets_42"; the user prefix keeps each
     * account's cached data apart.
     */
    private String getJsonCacheKey() {
        return mUserId + "_changesets_" + mChangesetId;
    }

    /**
     * For user 7 and commit "abc" this gives "7_changesets_commit_abc", distinct from the id key.
     */
    private String getCommitJsonCacheKey() {
        return mUserId + "_changesets_commit_" + mCommit;
    }

    /**
     * For user 7 this gives "7_initializer", one cached initializer per user.
     */
    private String getInitializerJsonCacheKey() {
        return mUserId + "_initializer";
    }

    /**
     * Handles both the id and the commit requests, since each returns a Changeset.
     */
    private class ChangesetRequestListener implements RequestListener<Changeset> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isLoadFinished = true;
            mContentContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Changeset changeset) {
            isLoadFinished = true;

            // A null result is treated as a failure below.
            if (changeset != null) {
                // Kept until the initializer, which the fields need, has arrived
                mChangeset = changeset;

                // Without the initializer the changeset is only stored; InitializerRequestListener
                // renders it later.
                if (mInitializer != null) {
                    mConnectionErrorContainer.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mContentContainer.setVisibility(View.VISIBLE);

                    // Define author name string
                    String authorName = "";

                    // Sets author first and last name
                    if (changeset.getAuthorId() != 0) {
                        Person author = mInitializer.getPeopleMap().get(changeset.getAuthorId());
                        if (author != null) {
                            authorName = author.getFirstName() +
                                    " " +
                                    author.getLastName();
                        }
                    } else if (changeset.getAuthorName() != null) {
                        authorName = changeset.getAuthorName();
                    }

                    Repository repository = mInitializer.getRepositoriesMap().get(changeset.getRepositoryId());
                    // If the repository is not in the map, the text view keeps whatever it showed
                    // before.
                    if (repository != null) {
                        String repositoryName = repository.getTitle();
                        mRepositoryTextView.setText(repositoryName);
                    }

                    // Assigns datas to the view
                    String createdAt = changeset.getCreatedAt();
                    String htmlDescription = changeset.getMessage();
                    String title = changeset.getRevision();

                    mAuthorTextView.setText(authorName);
                    // The ISO timestamp is turned into display form by the application helper.
                    mCreatedAtTextView.setText(LanvonoApplication.convertISODateTime(createdAt));
                    mTitleTextView.setText(title);
                    // The message is rendered as HTML in UTF-8 against an about:blank base URL.
                    mDescriptionWebView.loadDataWithBaseURL("about:blank", htmlDescription, "text/html", "utf-8", null);
                }
            } else {
                // Reuses the failure path; the null exception is fine because onRequestFailure
                // never reads its argument.
                onRequestFailure(null);
            }
        }
    }

    private class InitializerRequestListener implements RequestListener<Initializer> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Either request failing shows the error, even if the changeset has already arrived,
            // because rendering needs both.
            isLoadFinished = true;
            mContentContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mConnectionErrorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Initializer initializer) {
            if (initializer != null) {
                mInitializer = initializer;

                // Shows the changeset that arrived before the initializer
                if (mChangeset != null) {
                    // A fresh listener instance reuses the rendering path and sets isLoadFinished.
                    new ChangesetRequestListener().onRequestSuccess(mChangeset);
                }
            }
        }
    }

    /**
     * Hides the error, shows the progress bar and requests again only what is still needed.
     */
    private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides connection errors container
            mConnectionErrorContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            // An initializer that has already loaded is kept, so only the changeset is fetched
            // again.
            if (mInitializer == null) {
                // Retries the initializer request, which the changeset needs
                mSpiceManager.execute(new GetInitializerRequest(mUsername, mPassword, mSubdomain, mSsl),
                        getInitializerJsonCacheKey(),
                        DurationInMillis.ALWAYS_RETURNED,
                        new InitializerRequestListener());
            }

            // Commit mode is recognised by an id of -1 together with a non-null commit; the return
            // stops a request with id -1 from being issued as well.
            if (mChangesetId == -1 && mCommit != null) {
                // Retries the request by commit
                mSpiceManager.execute(new GetChangesetCommitRequest(
                        mCommit,
                        mRepositoryId,
                        mUsername,
                        mPassword,
                        mSubdomain,
                        mSsl),
                        getCommitJsonCacheKey(),
                        DurationInMillis.ALWAYS_EXPIRED,
                        new ChangesetRequestListener());
                return;
            }

            // Id mode, also reached when neither an id nor a commit is set.
            mSpiceManager.execute(new GetChangesetRequest(
                    mChangesetId,
                    mRepositoryId,
                    mUsername,
                    mPassword,
                    mSubdomain,
                    mSsl),
                    getJsonCacheKey(),
                    DurationInMillis.ALWAYS_EXPIRED,
                    new ChangesetRequestListener());
        }
    };

}
