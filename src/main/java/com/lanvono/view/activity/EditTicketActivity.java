/*
 * Shows a form that creates a new ticket or edits an existing one, depending on whether the
 * launching intent carried a ticket id. onCreate copies ids and credentials from the intent, wires
 * the views and adapters, and asks the spice service for an Initializer holding projects, people,
 * milestones, components, severities, versions and custom field values. When that arrives, its
 * listener fills the project spinner and, in edit mode, requests the ticket next. Each handled
 * project selection runs setTicketData, which filters those lists to the chosen project, shows or
 * hides the matching rows and, once a ticket is loaded, preselects its values. The done button
 * gathers every control into a post or put request, and the add or edit listener closes the screen
 * with RESULT_OK when the request succeeds.
 */
package com.lanvono.view.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Component;
import com.lanvono.model.CustomFieldValue;
import com.lanvono.model.Initializer;
import com.lanvono.model.Involvement;
import com.lanvono.model.Milestone;
import com.lanvono.model.Person;
import com.lanvono.model.Project;
import com.lanvono.model.Severity;
import com.lanvono.model.Ticket;
import com.lanvono.model.Version;
import com.lanvono.request.GetInitializerRequest;
import com.lanvono.request.GetTicketRequest;
import com.lanvono.request.PostTicketRequest;
import com.lanvono.request.PutTicketRequest;
import com.lanvono.service.LanvonoSpiceService;
import com.lanvono.view.adapter.ComponentsSpinnerAdapter;
import com.lanvono.view.adapter.CustomFieldValuesSpinnerAdapter;
import com.lanvono.view.adapter.MilestonesSpinnerAdapter;
import com.lanvono.view.adapter.PeopleSpinnerAdapter;
import com.lanvono.view.adapter.PrioritiesSpinnerAdapter;
import com.lanvono.view.adapter.ProjectsSpinnerAdapter;
import com.lanvono.view.adapter.SeveritiesSpinnerAdapter;
import com.lanvono.view.adapter.StatusSpinnerAdapter;
import com.lanvono.view.adapter.VersionsSpinnerAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * State falls into three groups: view references found in onCreate, ids and credentials copied
 * from the intent, and data from spice requests that later callbacks read.
 */
public class EditTicketActivity extends SherlockFragmentActivity {

    private ProgressBar mProgressBar = null;
    private ScrollView mContentLayout = null;
    private View mViewProjectColor = null;
    private Spinner mProjectsSpinner = null;
    private Spinner mAssigneesSpinner = null;
    private Spinner mPrioritiesSpinner = null;
    private Spinner mStatusSpinner = null;
    private Spinner mMilestonesSpinner = null;
    private Spinner mComponentsSpinner = null;
    private Spinner mSeveritiesSpinner = null;
    private Spinner mVersionsSpinner = null;
    private Spinner mCustomField1ValuesSpinner = null;
    private Spinner mCustomField2ValuesSpinner = null;
    private Spinner mCustomField3ValuesSpinner = null;
    private EditText mSummaryEditText = null;
    private EditText mDescriptionEditText = null;
    private EditText mCustomField1ValueEditText = null;
    private EditText mCustomField2ValueEditText = null;
    private EditText mCustomField3ValueEditText = null;
    private TextView mMilestonesHintTextView = null;
    private TextView mComponentsHintTextView = null;
    private TextView mSeveritiesHintTextView = null;
    private TextView mVersionsHintTextView = null;
    private TextView mCustomField1ValueHintTextView = null;
    private TextView mCustomField2ValueHintTextView = null;
    private TextView mCustomField3ValueHintTextView = null;
    private TextView mTextViewDateDue = null;
    private CheckBox mCheckBoxDateDue = null;

    /**
     * Date shown in the due-date text and used to seed the picker; mMonth is 0-based like
     * Calendar.MONTH, so it is always displayed as mMonth + 1.
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    /**
     * -1, the default when the extra is absent, selects add mode; any other value makes the
     * initializer listener load that ticket and the done button send a put request instead of a
     * post.
     */
    private int mTicketId = -1;
    /**
     * Project preset by the caller, or -1 when none; handled project selections overwrite it with
     * the selected project's id, and setTicketData filters every dependent list by it.
     */
    private int mProjectId = -1;
    /**
     * Used only to build the per-user cache keys.
     */
    private int mUserId = -1;
    /**
     * Credentials and host settings, passed unchanged into every request this screen sends.
     */
    private String mUsername = null;
    private String mPassword = null;
    private String mSubdomain = null;
    private boolean mSsl = false;

    /**
     * Set by the first project selection event in edit mode with a preset project; until it is
     * set, that event leaves the form unfilled (see onProjectsSpinnerItemSelected).
     */
    private boolean isProjectsSpinnerClicked = false;
    private Context mContext = null;
    /**
     * Ticket loaded in edit mode; it stays null in add mode, and setDateOnView and setTicketData
     * use that to tell the modes apart.
     */
    private Ticket mTicket = null;

    private SpiceManager spiceManager = null;
    /**
     * Null until the first successful initializer response; setTicketData reads it without a
     * check, so it must be set before any project selection is handled.
     */
    private Initializer mInitializer = null;
    private ProjectsSpinnerAdapter mProjectsSpinnerAdapter = null;
    private PeopleSpinnerAdapter mAssigneesSpinnerAdapter = null;
    private StatusSpinnerAdapter mStatusSpinnerAdapter = null;
    private MilestonesSpinnerAdapter mMilestonesSpinnerAdapter = null;
    private ComponentsSpinnerAdapter mComponentsSpinnerAdapter = null;
    private SeveritiesSpinnerAdapter mSeveritiesSpinnerAdapter = null;
    private VersionsSpinnerAdapter mVersionsSpinnerAdapter = null;
    private CustomFieldValuesSpinnerAdapter mCustomField1ValuesSpinnerAdapter = null;
    private CustomFieldValuesSpinnerAdapter mCustomField2ValuesSpinnerAdapter = null;
    private CustomFieldValuesSpinnerAdapter mCustomField3ValuesSpinnerAdapter = null;

    /**
     * Cache keys for the post and put requests; onRestart reattaches listeners to pending requests
     * under these same keys, so both places must use the same strings.
     */
    public static final String KEY_JSON_CACHE_ADD = "add_ticket";
    public static final String KEY_JSON_CACHE_EDIT = "edit_ticket";
    /**
     * Intent extra names a caller uses to pass ids, credentials and the ssl flag into this screen.
     */
    public static final String KEY_TICKET_ID = "ticket_id";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SUBDOMAIN = "subdomain";
    public static final String KEY_SSL = "ssl";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_ticket);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mTicketId = getIntent().getIntExtra(KEY_TICKET_ID, -1);
        mProjectId = getIntent().getIntExtra(KEY_PROJECT_ID, -1);
        mUserId = getIntent().getIntExtra(KEY_USER_ID, -1);
        mUsername = getIntent().getStringExtra(KEY_USERNAME);
        mPassword = getIntent().getStringExtra(KEY_PASSWORD);
        mSubdomain = getIntent().getStringExtra(KEY_SUBDOMAIN);
        mSsl = getIntent().getBooleanExtra(KEY_SSL, false);


        // The action bar's themed context gives the inflated custom view the action bar's theme;
        // the view has no parent here because setCustomView attaches it below.
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.layout_actionbar_custom_view, null);

        // Attach an on click listeners to the buttons for this activity
        assert customView != null;
        (customView.findViewById(R.id.actionbar_discard)).setOnClickListener(
                onDiscardButtonClickListener);
        (customView.findViewById(R.id.actionbar_done)).setOnClickListener(
                onDoneButtonClickListener);

        // The mask covers custom, home and title, but only custom is in the new options, so the
        // custom view is switched on while the home icon and title are switched off; the discard
        // and done buttons take their place.
        ActionBar actionBar = getSupportActionBar();
        // Enable a Custom View
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        // Assign the view to the action bar
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));

        mProgressBar =
                (ProgressBar) findViewById(R.id.activity_edit_ticket_progressbar);
        mContentLayout = (ScrollView) findViewById(R.id.activity_edit_ticket_scrollview);
        mViewProjectColor = findViewById(R.id.activity_edit_ticket_view_project_color);
        mProjectsSpinner = (Spinner) findViewById(R.id.activity_edit_ticket_spinner_projects);
        // Project selection drives the whole form, because every handled selection refills the
        // dependent spinners through setTicketData.
        mProjectsSpinner.setOnItemSelectedListener(onProjectsSpinnerItemSelected);
        mSummaryEditText = (EditText) findViewById(R.id.activity_edit_ticket_edit_title);
        mDescriptionEditText =
                (EditText) findViewById(R.id.activity_edit_ticket_edit_description);
        mAssigneesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_assignee);
        mPrioritiesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_priority);
        mStatusSpinner = (Spinner) findViewById(R.id.activity_edit_ticket_spinner_status);
        mMilestonesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_milestone);
        mMilestonesHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_milestone);
        mComponentsSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_component);
        mComponentsHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_component);
        mSeveritiesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_severity);
        mSeveritiesHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_severity);
        mVersionsSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_version);
        mVersionsHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_version);
        mCustomField1ValuesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_field1);
        mCustomField2ValuesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_field2);
        mCustomField3ValuesSpinner =
                (Spinner) findViewById(R.id.activity_edit_ticket_spinner_field3);
        mCustomField1ValueHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_field1);
        mCustomField2ValueHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_field2);
        mCustomField3ValueHintTextView =
                (TextView) findViewById(R.id.activity_edit_ticket_text_hint_field3);
        mCustomField1ValueEditText =
                (EditText) findViewById(R.id.activity_edit_ticket_edit_field1);
        mCustomField2ValueEditText =
                (EditText) findViewById(R.id.activity_edit_ticket_edit_field2);
        mCustomField3ValueEditText =
                (EditText) findViewById(R.id.activity_edit_ticket_edit_field3);
        mTextViewDateDue =
                (TextView) findViewById(R.id.activity_edit_ticket_text_date_due);
        // Tapping the date text opens a picker seeded from mYear, mMonth and mDay.
        mTextViewDateDue.setOnClickListener(onDateDueButtonClickListener);
        mCheckBoxDateDue = (CheckBox) findViewById(R.id.activity_edit_ticket_checkbox_no_date);
        // When checked, the no-date box disables the date text, and the done button sends an empty
        // due date.
        mCheckBoxDateDue.setOnCheckedChangeListener(onNoDateDueCheckboxListener);

        // Kept for the date picker dialog, which needs an activity context; the adapters below are
        // given the application context instead.
        mContext = EditTicketActivity.this;
        mProjectsSpinnerAdapter = new ProjectsSpinnerAdapter(getApplicationContext());
        mProjectsSpinner.setAdapter(mProjectsSpinnerAdapter);
        mAssigneesSpinnerAdapter = new PeopleSpinnerAdapter(getApplicationContext());
        mAssigneesSpinner.setAdapter(mAssigneesSpinnerAdapter);
        // The priority adapter is never refilled, so no field keeps it; its positions map to
        // priority as 5 minus the position.
        PrioritiesSpinnerAdapter prioritiesSpinnerAdapter =
                new PrioritiesSpinnerAdapter(getApplicationContext());
        mPrioritiesSpinner.setAdapter(prioritiesSpinnerAdapter);
        mStatusSpinnerAdapter = new StatusSpinnerAdapter(getApplicationContext());
        mStatusSpinner.setAdapter(mStatusSpinnerAdapter);
        mMilestonesSpinnerAdapter = new MilestonesSpinnerAdapter(getApplicationContext());
        mMilestonesSpinner.setAdapter(mMilestonesSpinnerAdapter);
        mComponentsSpinnerAdapter = new ComponentsSpinnerAdapter(getApplicationContext());
        mComponentsSpinner.setAdapter(mComponentsSpinnerAdapter);
        mSeveritiesSpinnerAdapter = new SeveritiesSpinnerAdapter(getApplicationContext());
        mSeveritiesSpinner.setAdapter(mSeveritiesSpinnerAdapter);
        mVersionsSpinnerAdapter = new VersionsSpinnerAdapter(getApplicationContext());
        mVersionsSpinner.setAdapter(mVersionsSpinnerAdapter);
        mCustomField1ValuesSpinnerAdapter =
                new CustomFieldValuesSpinnerAdapter(getApplicationContext());
        mCustomField1ValuesSpinner.setAdapter(mCustomField1ValuesSpinnerAdapter);
        mCustomField2ValuesSpinnerAdapter =
                new CustomFieldValuesSpinnerAdapter(getApplicationContext());
        mCustomField2ValuesSpinner.setAdapter(mCustomField2ValuesSpinnerAdapter);
        mCustomField3ValuesSpinnerAdapter =
                new CustomFieldValuesSpinnerAdapter(getApplicationContext());
        mCustomField3ValuesSpinner.setAdapter(mCustomField3ValuesSpinnerAdapter);

        // The initializer is requested first because every dependent list is filtered from it.
        // ALWAYS_RETURNED lets a cached copy under the user's key be returned whatever its age,
        // and InitializerRequestListener continues the load from there.
        spiceManager = new SpiceManager(LanvonoSpiceService.class);
        spiceManager.execute(new GetInitializerRequest(mUsername,
                        mPassword, mSubdomain, mSsl), getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED,
                new InitializerRequestListener());
    }


    @Override
    public void onStart() {
        super.onStart();
        // Binds the manager to the spice service for this activity; shouldStop in onStop releases
        // it again.
        spiceManager.start(this);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Once shouldStop has run, results no longer reach the old listeners, so after a restart
        // each request gets a new listener if it is still running and is also read from cache in
        // case it finished meanwhile.
        spiceManager.addListenerIfPending(Initializer.class, getInitializerJsonCacheKey(),
                new InitializerRequestListener());
        spiceManager.getFromCache(Initializer.class,
                getInitializerJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED,
                new InitializerRequestListener());

        // The ticket is recovered the same way; in add mode its key is built with ticket id -1.
        spiceManager.addListenerIfPending(Ticket.class, getTicketJsonCacheKey(),
                new TicketRequestListener());
        spiceManager.getFromCache(Ticket.class,
                getTicketJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED,
                new TicketRequestListener());

        // Add and edit results are only reattached, not read from cache, because those requests
        // run with ALWAYS_EXPIRED.
        spiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_ADD,
                new AddTicketRequestListener());
        spiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_EDIT,
                new EditTicketRequestListener());

    }


    @Override
    public void onStop() {
        // Stops the manager bound in onStart; recovery after coming back happens in onRestart.
        spiceManager.shouldStop();
        super.onStop();
    }


    /**
     * Per-user key: user 42 gives "42_initializer", and with no user extra the key is
     * "-1_initializer".
     */
    private String getInitializerJsonCacheKey() {
        return mUserId + "_initializer";
    }


    /**
     * User 42 and ticket 12 give "42_tickets_12", so onRestart finds the same entry the
     * initializer listener's GetTicketRequest used.
     */
    private String getTicketJsonCacheKey() {
        return mUserId + "_tickets_" + mTicketId;
    }


    /**
     * Closes the screen without sending anything and without setting a result.
     */
    private View.OnClickListener onDiscardButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Reads every control at the moment of the tap and sends one request; nothing is checked
     * first, and the request type depends only on mTicketId.
     */
    private View.OnClickListener onDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // -------------------------
            // Get all the corresponding fields
            Person assignee = mAssigneesSpinnerAdapter.getItem(
                    mAssigneesSpinner.getSelectedItemPosition());
            int assigneeId = assignee.getId();

            // -1 is sent when the component adapter holds zero or one entries; only with two or
            // more entries is the selected item's id read. Custom field values, milestones,
            // severities and versions below follow the same rule.
            int componentId = -1;
            if (mComponentsSpinnerAdapter.getCount() > 1)
            {
                Component component = mComponentsSpinnerAdapter.getItem(
                        mComponentsSpinner.getSelectedItemPosition());
                componentId = component.getId();
            }

            String description = mDescriptionEditText.getText().toString();

            // With the no-date box checked, an empty string is sent; otherwise the displayed text
            // is sent, as produced by convertISODate in setDateOnView or onDateSetListener.
            String dueOn = mCheckBoxDateDue.isChecked() ? "" : mTextViewDateDue.getText().toString();

            int customField1ValueId = -1;
            if (mCustomField1ValuesSpinnerAdapter.getCount() > 1)
            {
                CustomFieldValue customFieldValue1 = mCustomField1ValuesSpinnerAdapter.getItem(
                        mCustomField1ValuesSpinner.getSelectedItemPosition());
                customField1ValueId = customFieldValue1.getId();
            }

            int customField2ValueId = -1;
            if (mCustomField2ValuesSpinnerAdapter.getCount() > 1)
            {
                CustomFieldValue customFieldValue2 = mCustomField2ValuesSpinnerAdapter.getItem(
                        mCustomField2ValuesSpinner.getSelectedItemPosition());
                customField2ValueId = customFieldValue2.getId();
            }

            int customField3ValueId = -1;
            if (mCustomField3ValuesSpinnerAdapter.getCount() > 1)
            {
                CustomFieldValue customFieldValue3 = mCustomField3ValuesSpinnerAdapter.getItem(
                        mCustomField3ValuesSpinner.getSelectedItemPosition());
                customField3ValueId = customFieldValue3.getId();
            }

            int milestoneId = -1;
            if (mMilestonesSpinnerAdapter.getCount() > 1)
            {
                Milestone milestone = mMilestonesSpinnerAdapter.getItem(
                        mMilestonesSpinner.getSelectedItemPosition());
                milestoneId = milestone.getId();
            }

            // Priorities run downward from 5: position 0 gives 5, and position 2, the default that
            // setTicketData selects, gives 3.
            int priority = 5 - mPrioritiesSpinner.getSelectedItemPosition();

            // Resolution is always sent empty from this screen.
            String resolution = "";

            int severityId = -1;
            if (mSeveritiesSpinnerAdapter.getCount() > 1)
            {
                Severity severity = mSeveritiesSpinnerAdapter.getItem(
                        mSeveritiesSpinner.getSelectedItemPosition());
                severityId = severity.getId();
            }

            String status = mStatusSpinnerAdapter.getItem(
                    mStatusSpinner.getSelectedItemPosition());
            // Status is sent lowercased; an item shown as "Open" is sent as "open".
            status = status.toLowerCase();

            String summary = mSummaryEditText.getText().toString();

            int versionId = -1;
            if (mVersionsSpinnerAdapter.getCount() > 1)
            {
                Version version = mVersionsSpinnerAdapter.getItem(
                        mVersionsSpinner.getSelectedItemPosition());
                versionId = version.getId();
            }

            int projectId = -1;
            // Projects use > 0 rather than > 1, so a single project is still sent by its id; with
            // no projects, -1 is sent.
            if (mProjectsSpinnerAdapter.getCount() > 0)
            {
                Project project = mProjectsSpinnerAdapter.getItem(
                        mProjectsSpinner.getSelectedItemPosition());
                projectId = project.getId();
            }

            // Add ticket request
            if (mTicketId == -1)
            {
                // Add mode. ALWAYS_EXPIRED means no cached response is reused, so the request goes
                // to the network; the result lands in AddTicketRequestListener under
                // KEY_JSON_CACHE_ADD.
                spiceManager.execute(new PostTicketRequest(assigneeId, componentId, description,
                                dueOn, customField1ValueId, customField2ValueId, customField3ValueId,
                                milestoneId, priority, resolution, severityId, status, summary,
                                versionId, projectId, mUsername, mPassword, mSubdomain, mSsl),
                                KEY_JSON_CACHE_ADD, DurationInMillis.ALWAYS_EXPIRED,
                                new AddTicketRequestListener());
            }
            // Else if edit ticket request
            else
            {
                // Edit mode sends the same fields plus mTicketId; the result goes to
                // EditTicketRequestListener under KEY_JSON_CACHE_EDIT.
                spiceManager.execute(new PutTicketRequest(assigneeId, componentId, description,
                                dueOn, customField1ValueId, customField2ValueId, customField3ValueId,
                                milestoneId, priority, resolution, severityId, status, summary,
                                versionId, mTicketId, projectId, mUsername, mPassword, mSubdomain,
                                mSsl),
                                KEY_JSON_CACHE_EDIT, DurationInMillis.ALWAYS_EXPIRED,
                                new EditTicketRequestListener());
            }
        }
    };


    private Spinner.OnItemSelectedListener onProjectsSpinnerItemSelected =
            new Spinner.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Fills the form for the new project when a selection was already seen, when
                    // no project was preset, or in add mode. In edit mode with a preset project,
                    // the first event only sets isProjectsSpinnerClicked and leaves filling to
                    // TicketRequestListener. For example, with ticket 12 and project 7, the first
                    // event returns early and later events refill the form.
                    if (isProjectsSpinnerClicked || mProjectId == -1 || mTicketId == -1)
                    {
                        // The adapter's item id is taken as the project id and narrowed to int
                        // before setTicketData filters by it.
                        mProjectId = (int) mProjectsSpinnerAdapter.getItemId(position);
                        setTicketData();
                        return;
                    }

                    isProjectsSpinnerClicked= true;
                }


                @Override
                public void onNothingSelected(AdapterView<?> parent) { }

            };


    private TextView.OnClickListener onDateDueButtonClickListener =
            new TextView.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seeded with the stored fields, so reopening the picker shows the last picked
                    // or loaded date.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, onDateSetListener, mYear,
                            mMonth, mDay);
                    datePickerDialog.show();
                }
            };


    private CompoundButton.OnCheckedChangeListener onNoDateDueCheckboxListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Only toggles whether the text can be tapped; the text itself stays, but the
                    // done button ignores it while the box is checked.
                    if (isChecked)
                    {
                        mTextViewDateDue.setEnabled(false);
                    }
                    else
                    {
                        mTextViewDateDue.setEnabled(true);
                    }
                }
            };


    private DatePickerDialog.OnDateSetListener onDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // Stored so the next picker opens on the date just chosen.
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    // monthOfYear is 0-based, so 1 is added: month 2 and day 9 give year-3-9, with
                    // no zero padding, before convertISODate formats the result for display.
                    String date = String.valueOf(year) + "-"
                            + (monthOfYear + 1) + "-" + dayOfMonth;

                    String dateToShow = LanvonoApplication.convertISODate(date);

                    mTextViewDateDue.setText(dateToShow);
                }
            };


    /**
     * Sets mYear, mMonth and mDay and the date text for the current mode: the ticket's due date in
     * edit mode, or today's date when the ticket has none or in add mode.
     */
    private void setDateOnView() {

        if (mTicket != null)
        {
            String date = mTicket.getDueOn();

            // Both a Java null and the literal text "null" mean the ticket has no due date;
            // today's date then seeds the picker and the no-date box is checked.
            if (date == null || date.equals("null"))
            {
                Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                mCheckBoxDateDue.setChecked(true);
            }
            else
            {
                // Expects dash-separated year, month and day numbers; fewer than three parts, or a
                // part that is not a number, throws here.
                String[] dateParts = date.split("-");
                mYear = Integer.parseInt(dateParts[0]);
                // Stored month is 1-based, the picker and display use 0-based months
                mMonth = Integer.parseInt(dateParts[1]) - 1;
                mDay = Integer.parseInt(dateParts[2]);

                mCheckBoxDateDue.setChecked(false);
            }
        }
        // If adding a new ticket, show the current actual date
        else
        {
            // Add mode uses today's date and leaves the no-date box as it is.
            Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Both branches meet here, so the year-month-day text is rebuilt with a 1-based month and
        // formatted once.
        String dateToShow = String.valueOf(mYear) + "-" + (mMonth + 1) + "-" + mDay;

        dateToShow = LanvonoApplication.convertISODate(dateToShow);

        mTextViewDateDue.setText(dateToShow);
    }


    /**
     * Needs mInitializer to be set and the project spinner to have a selection. Called from the
     * project listener and from TicketRequestListener, it refills every dependent adapter each
     * time, so entries from the previously selected project are replaced rather than kept.
     */
    private void setTicketData() {

        setDateOnView();

        // The colour strip follows the spinner's selected item, while every filter below uses
        // mProjectId; the two agree once the listener has stored the selected id.
        int projectPosition = mProjectsSpinner.getSelectedItemPosition();
        Project project = mProjectsSpinnerAdapter.getItem(projectPosition);
        String colorTheme = project.getTheme();
        int colorId = Project.getColorId(colorTheme);
        int viewColorId = getResources().getColor(colorId);
        mViewProjectColor.setBackgroundColor(viewColorId);

        // Assignees are people who have an involvement in this project and whose ticket rights are
        // not none, or who are administrators.
        List<Person> peopleList = mInitializer.getPeopleList();
        ArrayList<Person> assignees = new ArrayList<Person>();
        for (Person person : peopleList)
        {
            Involvement involvement =
                    mInitializer.getInvolvement(person.getId(), mProjectId);

            // A person with no involvement record for this project is left out.
            if (involvement == null)
            {
                continue;
            }

            String rightsForTickets = involvement.getInvolvementTickets();
            if (rightsForTickets.equals(Involvement.INVOLVEMENT_NONE) && !involvement.isAdministrator())
            {
                continue;
            }

            assignees.add(person);
        }
        mAssigneesSpinnerAdapter.setAdapterList(assignees);

        List<Milestone> milestonesList = mInitializer.getMilestonesList();
        ArrayList<Milestone> milestones = new ArrayList<Milestone>();
        for (Milestone milestone : milestonesList)
        {
            if (milestone.getProjectId() == mProjectId)
            {
                milestones.add(milestone);
            }
        }
        // Milestones, components, severities and versions are each kept only when their project id
        // matches mProjectId.
        mMilestonesSpinnerAdapter.setAdapterList(milestones);

        // An empty list hides both the label and the spinner; the done button then sees a count of
        // 0 and sends -1.
        if (milestones.size() == 0) {
            mMilestonesHintTextView.setVisibility(View.GONE);
            mMilestonesSpinner.setVisibility(View.GONE);
        } else {
            mMilestonesHintTextView.setVisibility(View.VISIBLE);
            mMilestonesSpinner.setVisibility(View.VISIBLE);
        }

        // Default priority position 2, which is priority 3; in edit mode it is overwritten below.
        mPrioritiesSpinner.setSelection(2);

        List<Component> componentsList = mInitializer.getComponentsList();
        ArrayList<Component> components = new ArrayList<Component>();
        for (Component component : componentsList)
        {
            if (component.getProjectId() == mProjectId)
            {
                components.add(component);
            }
        }
        mComponentsSpinnerAdapter.setAdapterList(components);

        if (components.size() == 0)
        {
            mComponentsHintTextView.setVisibility(View.GONE);
            mComponentsSpinner.setVisibility(View.GONE);
        }
        else
        {
            mComponentsHintTextView.setVisibility(View.VISIBLE);
            mComponentsSpinner.setVisibility(View.VISIBLE);
        }

        List<Severity> severitiesList = mInitializer.getSeveritiesList();
        ArrayList<Severity> severities = new ArrayList<Severity>();
        for (Severity severity : severitiesList)
        {
            if (severity.getProjectId() == mProjectId)
            {
                severities.add(severity);
            }
        }
        mSeveritiesSpinnerAdapter.setAdapterList(severities);

        if (severities.size() == 0)
        {
            mSeveritiesHintTextView.setVisibility(View.GONE);
            mSeveritiesSpinner.setVisibility(View.GONE);
        }
        else
        {
            mSeveritiesHintTextView.setVisibility(View.VISIBLE);
            mSeveritiesSpinner.setVisibility(View.VISIBLE);
        }

        List<Version> versionsList = mInitializer.getVersionsList();
        ArrayList<Version> versions = new ArrayList<Version>();
        for (Version version : versionsList)
        {
            if (version.getProjectId() == mProjectId)
            {
                versions.add(version);
            }
        }
        mVersionsSpinnerAdapter.setAdapterList(versions);

        if (versions.size() == 0)
        {
            mVersionsHintTextView.setVisibility(View.GONE);
            mVersionsSpinner.setVisibility(View.GONE);
        }
        else
        {
            mVersionsHintTextView.setVisibility(View.VISIBLE);
            mVersionsSpinner.setVisibility(View.VISIBLE);
        }

        // Custom field settings come from the project map by mProjectId. Each of the three fields
        // is shown in one of three ways: hidden, a value list, or free text.
        Project projectFromMap = mInitializer.getProjectsMap().get(mProjectId);
        boolean isField1Active = projectFromMap.isField1Active();
        boolean isField2Active = projectFromMap.isField2Active();
        boolean isField3Active = projectFromMap.isField3Active();
        String field1Disposition = projectFromMap.getField1Disposition();
        String field2Disposition = projectFromMap.getField2Disposition();
        String field3Disposition = projectFromMap.getField3Disposition();
        String field1Title = projectFromMap.getField1Title();
        String field2Title = projectFromMap.getField2Title();
        String field3Title = projectFromMap.getField3Title();

        // An inactive field hides its label, spinner and edit text.
        if (!isField1Active)
        {
            mCustomField1ValueHintTextView.setVisibility(View.GONE);
            mCustomField1ValuesSpinner.setVisibility(View.GONE);
            mCustomField1ValueEditText.setVisibility(View.GONE);
        }
        else if (field1Disposition.equals("list"))
        {
            // A "list" field shows its title on the label and a spinner holding this project's
            // values with field number 1.
            mCustomField1ValueHintTextView.setVisibility(View.VISIBLE);
            mCustomField1ValueHintTextView.setHint(field1Title);
            mCustomField1ValuesSpinner.setVisibility(View.VISIBLE);
            mCustomField1ValueEditText.setVisibility(View.GONE);

            List<CustomFieldValue> customFieldValuesList = mInitializer.getCustomFieldValuesList();
            ArrayList<CustomFieldValue> customFieldValues = new ArrayList<CustomFieldValue>();
            for (CustomFieldValue customFieldValue1 : customFieldValuesList)
            {
                if (customFieldValue1.getProjectId() == mProjectId
                        && customFieldValue1.getFieldNumber() == 1)
                {
                    customFieldValues.add(customFieldValue1);
                }
            }
            mCustomField1ValuesSpinnerAdapter.setAdapterList(customFieldValues);
        }
        else
        {
            // Any other disposition uses free text. The edit text carries the title as its hint,
            // and the separate label is shown only on tablets.
            boolean isTablet = LanvonoApplication.isDeviceTablet(getApplicationContext());
            if (isTablet)
            {
                mCustomField1ValueHintTextView.setVisibility(View.VISIBLE);
                mCustomField1ValueHintTextView.setHint(field1Title);
            }
            else
            {
                mCustomField1ValueHintTextView.setVisibility(View.GONE);
            }
            mCustomField1ValuesSpinner.setVisibility(View.GONE);
            mCustomField1ValueEditText.setVisibility(View.VISIBLE);
            mCustomField1ValueEditText.setHint(field1Title);
        }

        // Field 2 follows the same three cases, with values filtered by field number 2.
        if (!isField2Active)
        {
            mCustomField2ValueHintTextView.setVisibility(View.GONE);
            mCustomField2ValuesSpinner.setVisibility(View.GONE);
            mCustomField2ValueEditText.setVisibility(View.GONE);
        }
        else if (field2Disposition.equals("list"))
        {
            mCustomField2ValueHintTextView.setVisibility(View.VISIBLE);
            mCustomField2ValueHintTextView.setHint(field2Title);
            mCustomField2ValuesSpinner.setVisibility(View.VISIBLE);
            mCustomField2ValueEditText.setVisibility(View.GONE);

            List<CustomFieldValue> customFieldValuesList = mInitializer.getCustomFieldValuesList();
            ArrayList<CustomFieldValue> customFieldValues = new ArrayList<CustomFieldValue>();
            for (CustomFieldValue customFieldValue2 : customFieldValuesList)
            {
                if (customFieldValue2.getProjectId() == mProjectId
                        && customFieldValue2.getFieldNumber() == 2)
                {
                    customFieldValues.add(customFieldValue2);
                }
            }
            mCustomField2ValuesSpinnerAdapter.setAdapterList(customFieldValues);
        }
        else
        {
            boolean isTablet = LanvonoApplication.isDeviceTablet(getApplicationContext());
            if (isTablet)
            {
                mCustomField2ValueHintTextView.setVisibility(View.VISIBLE);
                mCustomField2ValueHintTextView.setHint(field2Title);
            }
            else
            {
                mCustomField2ValueHintTextView.setVisibility(View.GONE);
            }
            mCustomField2ValuesSpinner.setVisibility(View.GONE);
            mCustomField2ValueEditText.setVisibility(View.VISIBLE);
            mCustomField2ValueEditText.setHint(field2Title);
        }

        // Field 3 follows the same three cases, with values filtered by field number 3.
        if (!isField3Active)
        {
            mCustomField3ValueHintTextView.setVisibility(View.GONE);
            mCustomField3ValuesSpinner.setVisibility(View.GONE);
            mCustomField3ValueEditText.setVisibility(View.GONE);
        }
        else if (field3Disposition.equals("list"))
        {
            mCustomField3ValueHintTextView.setVisibility(View.VISIBLE);
            mCustomField3ValueHintTextView.setHint(field3Title);
            mCustomField3ValuesSpinner.setVisibility(View.VISIBLE);
            mCustomField3ValueEditText.setVisibility(View.GONE);

            List<CustomFieldValue> customFieldValuesList = mInitializer.getCustomFieldValuesList();
            ArrayList<CustomFieldValue> customFieldValues = new ArrayList<CustomFieldValue>();
            for (CustomFieldValue customFieldValue3 : customFieldValuesList)
            {
                if (customFieldValue3.getProjectId() == mProjectId
                        && customFieldValue3.getFieldNumber() == 3)
                {
                    customFieldValues.add(customFieldValue3);
                }
            }
            mCustomField3ValuesSpinnerAdapter.setAdapterList(customFieldValues);
        }
        else
        {
            boolean isTablet = LanvonoApplication.isDeviceTablet(getApplicationContext());
            if (isTablet)
            {
                mCustomField3ValueHintTextView.setVisibility(View.VISIBLE);
                mCustomField3ValueHintTextView.setHint(field3Title);
            }
            else
            {
                mCustomField3ValueHintTextView.setVisibility(View.GONE);
            }
            mCustomField3ValuesSpinner.setVisibility(View.GONE);
            mCustomField3ValueEditText.setVisibility(View.VISIBLE);
            mCustomField3ValueEditText.setHint(field3Title);
        }

        // If edit ticket
        if (mTicket != null)
        {
            // Edit mode copies the ticket's values into the controls. This runs after the adapters
            // are refilled, so each position refers to this project's lists.
            String title = mTicket.getTitle();
            mSummaryEditText.setText(title);

            String description = mTicket.getDescription();
            // The literal text "null" means no description, so the field is left empty.
            if (!description.equals("null"))
            {
                mDescriptionEditText.setText(description);
            }

            int assigneeId = mTicket.getAssigneeId();
            mAssigneesSpinner.setSelection(mAssigneesSpinnerAdapter.getPosition(assigneeId));

            int priority = mTicket.getPriority();
            // Inverse of the done button's mapping: priority 4 gives position 1.
            int priorityPosition = 5 - priority;
            mPrioritiesSpinner.setSelection(priorityPosition);

            String status = mTicket.getStatus();
            mStatusSpinner.setSelection(mStatusSpinnerAdapter.getPosition(status));

            int milestoneId = mTicket.getMilestoneId();
            // Id 0 means the ticket has no milestone; the size check skips the selection when the
            // list is empty and hidden. Component, severity and version below follow the same
            // rule.
            if (milestoneId != 0 && milestones.size() != 0)
            {
                mMilestonesSpinner.setSelection(mMilestonesSpinnerAdapter.getPosition(milestoneId));
            }

            int componentId = mTicket.getComponentId();
            if (componentId != 0 && components.size() != 0)
            {
                mComponentsSpinner.setSelection(mComponentsSpinnerAdapter.getPosition(componentId));
            }

            int severityId = mTicket.getSeverityId();
            if (severityId != 0 && severities.size() != 0)
            {
                mSeveritiesSpinner.setSelection(mSeveritiesSpinnerAdapter.getPosition(severityId));
            }

            int versionId = mTicket.getVersionId();
            if (versionId != 0 && versions.size() != 0)
            {
                mVersionsSpinner.setSelection(mVersionsSpinnerAdapter.getPosition(versionId));
            }

            // Custom field selections are set without those checks, through each adapter's
            // getPosition.
            mCustomField1ValuesSpinner.setSelection(
                    mCustomField1ValuesSpinnerAdapter.getPosition(mTicket.getField1ValueId()));
            mCustomField2ValuesSpinner.setSelection(
                    mCustomField2ValuesSpinnerAdapter.getPosition(mTicket.getField2ValueId()));
            mCustomField3ValuesSpinner.setSelection(
                    mCustomField3ValuesSpinnerAdapter.getPosition(mTicket.getField3ValueId()));
        }
    }


    /**
     * First load step: fills the project list and keeps the initializer, then either requests the
     * ticket or selects a project so that the form gets filled.
     */
    private class InitializerRequestListener implements RequestListener<Initializer>
    {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the progress bar is hidden and a toast is shown; the content layout is
            // not made visible here.
            mProgressBar.setVisibility(View.INVISIBLE);
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_connection_error),
                    Toast.LENGTH_LONG).show();
        }


        @SuppressWarnings("ConstantConditions")
        @Override
        public void onRequestSuccess(Initializer initializer) {

            // A null result is ignored, and the progress bar is left as it is.
            if (initializer == null)
            {
                return;
            }

            List<Project> projectsList = initializer.getProjectsList();
            // The project list feeds the spinner, while the whole initializer is kept for
            // setTicketData.
            mProjectsSpinnerAdapter.setAdapterList(projectsList);

            mInitializer = initializer;

            // Edit ticket mode
            if (mTicketId != -1)
            {
                // Edit mode: the content is shown only after the ticket arrives in
                // TicketRequestListener; a cached ticket under getTicketJsonCacheKey is accepted
                // whatever its age.
                spiceManager.execute(new GetTicketRequest(mTicketId,
                        mProjectId, mUsername, mPassword, mSubdomain, mSsl),
                        getTicketJsonCacheKey(), DurationInMillis.ALWAYS_RETURNED,
                        new TicketRequestListener());
            }
            // If selected a valid project, or Add ticket mode
            else
            {
                // If selected a valid project
                if (mProjectId != -1)
                {
                    // With a preset project, its position is selected so that the selection
                    // listener fills the form for it.
                    int projectIdSpinnerPosition =
                            mProjectsSpinnerAdapter.getPosition(mProjectId);
                    mProjectsSpinner.setSelection(projectIdSpinnerPosition);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mContentLayout.setVisibility(View.VISIBLE);
                }
                // Add ticket mode
                else
                {
                    // With no preset project, position 0 is selected, and the listener fills the
                    // form for the first project.
                    mProjectsSpinner.setSelection(0);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mContentLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Second load step in edit mode: it decides whether the form can be filled now or must wait
     * for the project selection to change.
     */
    private class TicketRequestListener implements RequestListener<Ticket>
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
        public void onRequestSuccess(Ticket ticket) {

            if (ticket == null)
            {
                return;
            }

            mTicket = ticket;

            // Looks up where the ticket's project sits in the spinner and compares that with the
            // current selection.
            int position = mProjectsSpinnerAdapter.getPosition(ticket.getProjectId());
            boolean isSameSelection =
                    (position == mProjectsSpinner.getSelectedItemPosition());
            boolean isPositionInRange =
                    (position < mProjectsSpinner.getCount());

            // If ticket belongs to the selected project, fill in the ticket fields
            if (isSameSelection || !isPositionInRange)
            {
                // If the ticket's project is at position 3 and position 3 is already selected,
                // setSelection would raise no new selection event, so the form is filled directly;
                // a position beyond the count also fills it directly for the current selection.
                setTicketData();
            } else {
                // At a different position, the selection change hands the fill to the project
                // spinner listener, which first stores the ticket's project id.
                mProjectsSpinner.setSelection(position);
            }

            // The content is shown in both branches once the ticket has arrived.
            mProgressBar.setVisibility(View.INVISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Result of the post request: a toast in both cases, and on success the screen closes.
     */
    private class AddTicketRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_new_ticket_error),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String result) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_new_ticket_success),
                    Toast.LENGTH_LONG).show();

            // RESULT_OK tells the caller that a ticket was created before the screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Result of the put request, handled the same way as the add listener but with the edit
     * messages.
     */
    private class EditTicketRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_edit_ticket_error),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(String result) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(),
                    getText(R.string.toast_edit_ticket_success),
                    Toast.LENGTH_LONG).show();

            // RESULT_OK tells the caller that the ticket was changed before the screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }
}
