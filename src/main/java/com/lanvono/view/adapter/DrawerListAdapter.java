/*
 * Drives the navigation drawer from a single cursor whose rows are category headers, plain items
 * or user accounts. getItemViewType moves the shared cursor to a row and reads its "type" column
 * to choose the row kind, and newView and bindView both call it, so the layout inflated for a row
 * and the fields filled in always agree. Account rows get a delete icon that asks for confirmation
 * in a dialog, deletes the user through the content provider and then tells MainActivity to reset
 * its current user. Category rows are disabled.
 */
package com.lanvono.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvono.R;
import com.lanvono.contentprovider.LanvonoContentProvider;
import com.lanvono.view.activity.MainActivity;

public class DrawerListAdapter extends CursorAdapter {
    public static final int ITEM_ID_CATEGORY = -1;
    public static final int ITEM_ID_TAB = -2;
    public static final int ITEM_ID_ADD_USER = 0;

    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_USER = 2;

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private MainActivity mainActivity = null;

    public DrawerListAdapter(Context context, Cursor c, int flags, MainActivity activity) {
        super(context, c, flags);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mainActivity = activity;
    }

    /**
     * Rewinds to before the first row and walks every row, counting those for which the cursor
     * reports no "type" column. The shared cursor is left past its last row, and the other methods
     * move it to a row before they read from it.
     */
    public int getNumberOfAccounts() {
        int numberOfAccounts = 0;
        Cursor cursor = mCursor;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (-1 == cursor.getColumnIndex("type")) {
                numberOfAccounts++;
            }
        }
        return numberOfAccounts;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The position is captured before getItemViewType moves the cursor, and the click handler
        // below keeps it for later use.
        final int position = cursor.getPosition();
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_CATEGORY:
                TextView textViewCategoryTitle = (TextView) view.findViewById(R.id.listview_row_drawer_category_text_title);
                textViewCategoryTitle.setText(cursor.getString(cursor.getColumnIndex("message")));
                break;
            case TYPE_ITEM:
                TextView textViewItemTitle = (TextView) view.findViewById(R.id.listview_row_drawer_item_text_title);
                textViewItemTitle.setText(cursor.getString(cursor.getColumnIndex("message")));
                break;
            case TYPE_USER:
                TextView textViewUserTitle = (TextView) view.findViewById(R.id.listview_row_drawer_user_text_title);
                TextView textViewUserSubtitle = (TextView) view.findViewById(R.id.listview_row_drawer_user_text_subtitle);
                ImageView removeUser = (ImageView) view.findViewById(R.id.listview_row_drawer_user_image_delete);
                removeUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setMessage(mContext.getResources().getText(R.string.title_dialog_remove_account));
                        alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The id is read for the captured position when the dialog is
                                // confirmed, not when the row was bound, and is appended to the
                                // users content URI as a path segment.
                                Uri uri = Uri.parse(LanvonoContentProvider.CONTENT_URI_USERS + "/" + getItemId(position));
                                mContext.getContentResolver().delete(uri, null, null);
                                mainActivity.resetCurrentUser();
                            }
                        }).create().show();
                    }
                });

                String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String subdomain = cursor.getString(cursor.getColumnIndex("subdomain"));

                // The title joins first and last names with a space and the subtitle builds
                // username@subdomain; for example, first name "A", last name "B", username "u" and
                // subdomain "s" give "A B" over "u@s".
                textViewUserTitle.setText(firstName + " " + lastName);
                textViewUserSubtitle.setText(username + "@" + subdomain);
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        int row = cursor.getPosition();
        // Inflates with the parent so layout params apply but without attaching, since the list
        // view adds the row itself; the layout matches the type that bindView will fill.
        final int viewType = getItemViewType(row);
        switch (viewType) {
            case TYPE_CATEGORY:
                view = mInflater.inflate(R.layout.layout_listview_row_drawer_category, parent, false);
                break;
            case TYPE_ITEM:
                view = mInflater.inflate(R.layout.layout_listview_row_drawer_item, parent, false);
                break;
            case TYPE_USER:
                view = mInflater.inflate(R.layout.layout_listview_row_drawer_user, parent, false);
                break;
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = this.getCursor();
        cursor.moveToPosition(position);
        int column = cursor.getColumnIndex("type");
        // rows without a "type" column are user accounts
        if (-1 == column) {
            return TYPE_USER;
        }
        // Otherwise the stored integer is used directly as the view type, so header rows must
        // store 0 and plain item rows 1.
        return cursor.getInt(column);
    }

    @Override
    public int getViewTypeCount() {
        // Has to cover every value getItemViewType returns: 0 and 1 from the type column, and 2
        // for account rows.
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        int viewType = getItemViewType(position);
        // A row whose type is 0, a category header, is reported as disabled, so it ignores taps
        // and shows no selection; every other row falls back to the superclass answer.
        return TYPE_CATEGORY != viewType && super.isEnabled(position);
    }
}
