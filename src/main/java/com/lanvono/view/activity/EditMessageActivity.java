/*
 * Creates a new message or edits an existing one, then sets RESULT_OK and closes once the server
 * accepts the save. The intent decides the mode. A message id other than -1 loads that message
 * into the title and body fields. A project id of -1 fills a project spinner from the initializer
 * request instead of using a fixed project. The done button in the custom action bar posts or puts
 * the fields with the stored credentials. One SpiceManager runs every request; it is started in
 * onStart and stopped in onStop, and onRestart reattaches listeners to requests still pending
 * under the same cache keys.
 */
package com.lanvono.view.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvono.R;
import com.lanvono.model.Initializer;
import com.lanvono.model.Message;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetMessageRequest;
import com.lanvono.request.PostMessageRequest;
import com.lanvono.request.PutMessageRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.ProjectsSpinnerAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class EditMessageActivity extends SherlockFragmentActivity {

    private ProgressBar mProgressBar = null;
    private ScrollView mContentLayout = null;
    private Spinner mProjectsSpinner = null;
    private EditText mTitleEditText = null;
    private EditText mBodyEditText = null;

    /**
     * -1 means a new message: the form opens empty and done sends a post rather than a put.
     */
    private int mMessageId = -1;
    /**
     * -1 means no project was given, so the project comes from the spinner's selection when done
     * is pressed.
     */
    private int mProjectId = -1;
    private int mUserId = -1;
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;

    private SpiceManager spiceManager = null;
    private ProjectsSpinnerAdapter mProjectsSpinnerAdapter = null;

    /**
     * Fixed cache keys of the post and put requests; onRestart uses them to find a save still in
     * flight.
     */
    public static final String KEY_JSON_CACHE_ADD = "add_message";
    public static final String KEY_JSON_CACHE_EDIT = "edit_message";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SUBDOMAIN = "subdomain";
    public static final String KEY_SSL = "ssl";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Missing extras fall back to -1, false or null, and the -1 defaults select the add and
        // all-projects modes below.
        mMessageId = getIntent().getIntExtra(KEY_MESSAGE_ID, -1);
        mProjectId = getIntent().getIntExtra(KEY_PROJECT_ID, -1);
        mUserId = getIntent().getIntExtra(KEY_USER_ID, -1);
        mUsername = getIntent().getStringExtra(KEY_USERNAME);
        mPassword = getIntent().getStringExtra(KEY_PASSWORD);
        mSubdomain = getIntent().getStringExtra(KEY_SUBDOMAIN);
        mSsl = getIntent().getBooleanExtra(KEY_SSL, false);


        // The custom view is inflated with the action bar's themed context so its buttons take the
        // bar's theme, and with no parent because its layout params are given to setCustomView
        // below.
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.layout_actionbar_custom_view, null);

        // Attach an on click listeners to the buttons for this activity
        assert customView != null;
        (customView.findViewById(R.id.actionbar_discard)).setOnClickListener(
                onDiscardButtonClickListener);
        (customView.findViewById(R.id.actionbar_done)).setOnClickListener(
                onDoneButtonClickListener);

        // Within the mask of custom, home and title, only custom is switched on, so the bar shows
        // the discard and done buttons in place of the home icon and title.
        ActionBar actionBar = getSupportActionBar();
        // Enable a Custom View
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        // Assign the view to the action bar
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));

        mProgressBar =
                (ProgressBar) findViewById(R.id.activity_edit_message_progressbar);
        mContentLayout = (ScrollView) findViewById(R.id.activity_edit_message_scrollview);
        mProjectsSpinner = (Spinner) findViewById(R.id.activity_edit_message_spinner_projects);
        mTitleEditText = (EditText) findViewById(R.id.activity_edit_message_edit_title);
        mBodyEditText = (EditText) findViewById(R.id.activity_edit_message_edit_body);

        // The adapter has no none item, so it stays empty, with a count of 0, until the
        // initializer arrives.
        mProjectsSpinnerAdapter = new ProjectsSpinnerAdapter(getApplicationContext());
        mProjectsSpinner.setAdapter(mProjectsSpinnerAdapter);

        spiceManager = new SpiceManager(LanvonoSpiceService.class);

        // No project given (all projects): the message's project is chosen in the spinner
        if (mProjectId == -1)
        {
            // ALWAYS_RETURNED lets a cached initializer under this user's key be used whatever its
            // age, so the project list can appear without a network round trip.
            spiceManager.execute(new GetInitializerRequest(mUsername,
                            mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED,
                    new InitializerRequestListener());
        }
        else
        {
            // With a fixed project the spinner is never filled or read, so it is removed from the
            // layout.
            mProjectsSpinner.setVisibility(View.GONE);

            // Edit message mode
            if (mMessageId != -1)
            {
                // ALWAYS_EXPIRED skips the cache, so the form is filled from the server's current
                // copy of the message.
                spiceManager.execute(new GetMessageRequest(mMessageId,
                                mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                        getMessageJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                        new MessageRequestListener());
            }
            else
            {
                // A new message in a fixed project needs no download, so the form is shown at
                // once.
                mProgressBar.setVisibility(View.INVISIBLE);
                mContentLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Pairs with shouldStop in onStop, so the manager runs only between onStart and onStop.
        spiceManager.start(this);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Each call gives a still-pending request of that result type and cache key a new
        // listener, so a load or save begun before onStop still updates this screen.
        spiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(),
                new InitializerRequestListener());
        spiceManager.addListenerIfPending(Message.class, getMessageJsonCacheKey(),
                new MessageRequestListener());
        spiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_ADD,
                new AddMessageRequestListener());
        spiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_EDIT,
                new EditMessageRequestListener());
    }


    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }


    /**
     * Example: user 7 gives "7_initializer"; the key is per user, so one user's projects are not
     * served from another's cache.
     */
    private String getInitializerJsonCacheKey() {
        return mUserId + "_initializer";
    }


    /**
     * Example: user 7 and message 42 give "7_messages_42"; for a new message the id part is -1.
     */
    private String getMessageJsonCacheKey() {
        return mUserId + "_messages_" + mMessageId;
    }


    private View.OnClickListener onDiscardButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes without a request and without setting a result, so the caller gets the
            // default cancelled result.
            finish();
        }
    };


    private View.OnClickListener onDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String title = mTitleEditText.getText().toString();
            String body = mBodyEditText.getText().toString();

            // Example: with mProjectId -1 and the spinner on its third project, that project's id
            // is taken through getItemId; with no projects loaded the count is 0 and -1 is sent as
            // is.
            int projectId = mProjectId;
            if (projectId == -1 && mProjectsSpinnerAdapter.getCount() > 0)
            {
                // getItemId returns the project id as a long, narrowed back to int here.
                projectId = (int) mProjectsSpinnerAdapter.getItemId(
                        mProjectsSpinner.getSelectedItemPosition());
            }

            // Add message request
            if (mMessageId == -1)
            {
                // Both saves use ALWAYS_EXPIRED, so each press sends a fresh request rather than
                // reusing a cached reply.
                spiceManager.execute(new PostMessageRequest(title, body, projectId,
                                mUsername, mPassword, mSubdomain, mSsl),
                                KEY_JSON_CACHE_ADD, DurationInMillis.ALWAYS_EXPIRED,
                                new AddMessageRequestListener());
            }
            // Else if edit message request
            else
            {
                spiceManager.execute(new PutMessageRequest(title, body, mMessageId, projectId,
                                mUsername, mPassword, mSubdomain, mSsl),
                                KEY_JSON_CACHE_EDIT, DurationInMillis.ALWAYS_EXPIRED,
                                new EditMessageRequestListener());
            }
        }
    };


    private class InitializerRequestListener implements RequestListener<Initializer>
    {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Only the progress bar is hidden; the content layout is left as it was and the
            // activity stays open.
            mProgressBar.setVisibility(View.INVISIBLE);
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_connection_error),
                    Toast.LENGTH_LONG).show();
        }


        @Override
        public void onRequestSuccess(Initializer initializer) {

            // A null result leaves the progress bar showing and the form unchanged.
            if (initializer == null)
            {
                return;
            }

            // setAdapterList copies the list, so later changes to the initializer's list do not
            // reach the spinner.
            mProjectsSpinnerAdapter.setAdapterList(initializer.getProjectsList());
            mProgressBar.setVisibility(View.INVISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }


    private class MessageRequestListener implements RequestListener<Message>
    {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressBar.setVisibility(View.INVISIBLE);
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_connection_error),
                    Toast.LENGTH_LONG).show();
        }


        @Override
        public void onRequestSuccess(Message message) {

            if (message == null)
            {
                return;
            }

            mTitleEditText.setText(message.getTitle());

            // The message comes with its body as HTML only
            String description = message.getDescription();
            // A description whose text is the literal "null" counts as no body and leaves the body
            // field empty.
            if (!description.equals("null"))
            {
                // Html.fromHtml turns the markup into styled text; toString drops the styling and
                // trim removes surrounding whitespace, such as line breaks from block tags.
                mBodyEditText.setText(Html.fromHtml(description).toString().trim());
            }

            mProgressBar.setVisibility(View.INVISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }


    private class AddMessageRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            // The form stays open with the typed text, so the user can press done again.
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_new_message_error),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String result) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_new_message_success),
                    Toast.LENGTH_LONG).show();

            // RESULT_OK is set before finish so the caller learns that a message was added.
            setResult(RESULT_OK);
            finish();
        }
    }

    private class EditMessageRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            // The form stays open with the edited text, so the save can be retried.
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_edit_message_error),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String result) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_edit_message_success),
                    Toast.LENGTH_LONG).show();

            // RESULT_OK is set before finish so the caller learns that the message changed.
            setResult(RESULT_OK);
            finish();
        }
    }
}
