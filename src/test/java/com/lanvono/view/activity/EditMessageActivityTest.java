/*
 * Robolectric tests of the message editor against the stub server: posting a new message, a
 * refused post, and loads that fail. intent builds the extras the screen reads, and fillAndSend
 * types the title and body and presses the done button in the custom action bar. A project id of
 * -1 shows a project spinner filled from the stub, while a real id hides it. Outcomes are checked
 * through the toast, the activity's result and finishing state, and by reading the message back
 * from the stub.
 */
package com.lanvono.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanvono.LanvonoHost;
import com.lanvono.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditMessageActivityTest extends LanvonoHost {

    private EditMessageActivity mActivity;

    // A new message as EventsFragment and MessagesFragment start it: no message id
    private void open(int projectId) {
        mActivity = Robolectric.buildActivity(EditMessageActivity.class, intent(projectId)).setup().get();
    }

    /**
     * Carries no message_id, so the screen opens empty; the failure test adds one to load an
     * existing message.
     */
    private Intent intent(int projectId) {
        return new Intent(mApplication, EditMessageActivity.class).putExtra("project_id", projectId)
                .putExtra("user_id", USER_ID).putExtra("username", USERNAME).putExtra("password", PASSWORD)
                .putExtra("subdomain", SUBDOMAIN).putExtra("ssl", false);
    }

    private void fillAndSend(String title, String body) {
        ((EditText) mActivity.findViewById(R.id.activity_edit_message_edit_title)).setText(title);
        ((EditText) mActivity.findViewById(R.id.activity_edit_message_edit_body)).setText(body);
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
    }

    @Test
    public void postsANewMessageToTheProjectChosenInTheSpinner() throws Exception {
        open(-1);
        Spinner projects = (Spinner) mActivity.findViewById(R.id.activity_edit_message_spinner_projects);
        waitFor("the projects", () -> projects.getCount() == 2);
        assertEquals(View.VISIBLE, projects.getVisibility());

        // Index 1 posts to project 2, whose messages are read back below.
        projects.setSelection(1);   // Mobile App
        fillAndSend("Store listing", "Screenshots are due on Monday.");
        waitFor("the posted message", mActivity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
        JSONArray messages = new JSONArray(StubHttp.fetch("GET", StubHttp.API + "projects/2/messages",
                StubHttp.basic(USERNAME, PASSWORD), null));
        // The new message is taken to be the last one in the project's list.
        JSONObject message = messages.getJSONObject(messages.length() - 1);
        assertEquals("Store listing", message.getString("title"));
        assertEquals("Screenshots are due on Monday.", message.getString("body"));
    }

    @Test
    public void aGivenProjectHidesTheSpinnerAndARefusedMessageKeepsTheForm() throws Exception {
        open(1);
        // With project 1 given, no project list is loaded and the form shows at once.
        assertEquals(View.GONE, mActivity.findViewById(R.id.activity_edit_message_spinner_projects).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.activity_edit_message_scrollview).getVisibility());

        fillAndSend("", "No title");   // the server refuses a message without a title
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The message could not be posted", ShadowToast.getTextOfLatestToast());
        // The activity stays open with the form filled, so the message can be corrected and sent
        // again.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aFailedLoadStopsTheProgressAndSaysSo() throws Exception {
        // The projects (a refused login), then the message to edit (none such)
        Intent[] intents = {intent(-1).putExtra("password", "wrong"), intent(1).putExtra("message_id", 999)};
        for (Intent intent : intents) {
            // Resetting the toasts keeps the second iteration's wait from passing on the first
            // iteration's toast.
            ShadowToast.reset();
            mActivity = Robolectric.buildActivity(EditMessageActivity.class, intent).setup().get();
            waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals("Connection error - please try again later", ShadowToast.getTextOfLatestToast());
            // After either failure both the progress bar and the form are invisible.
            assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.activity_edit_message_progressbar).getVisibility());
            assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.activity_edit_message_scrollview).getVisibility());
        }
    }
}
