/*
 * Lists the seven fixed status names and maps between them and spinner positions, with no none
 * entry.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Ticket statuses of the ticket form's spinner; an item lower-cased is the status the API knows.
 */
public class StatusSpinnerAdapter extends TitlesSpinnerAdapter<String>
{
	private static final List<String> STATUSES = Arrays.asList("New", "Unaccepted", "Reassigned",
			"Reopened", "Accepted", "Resolved", "Closed");

    public StatusSpinnerAdapter(Context context)
    {
        super(context, null);
        setAdapterList(STATUSES);
    }

    /**
     * Matches ignoring case, so "resolved" finds position 5; a null or unknown status falls back
     * to position 0, "New".
     */
    public int getPosition(String status)
    {
    	int position = 0;

		for (int i = 0; i < STATUSES.size(); i++)
			if(STATUSES.get(i).equalsIgnoreCase(status))
			{
				position = i;
				break;
			}

		return position;
    }

    @Override
    protected int getId(String status)
    {
        // The id is the index in the fixed list, so ids run from 0 to 6 and equal the positions.
        return STATUSES.indexOf(status);
    }

    @Override
    protected String getTitle(String status)
    {
        return status;
    }
}
