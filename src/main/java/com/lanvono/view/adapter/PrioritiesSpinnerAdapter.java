/*
 * Lists the priority labels of the spinner_priorities array, identifying each by its index in that
 * array.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.R;

import java.util.Arrays;
import java.util.List;

/**
 * Priorities of the ticket form's spinner, highest first: position p is priority 5 - p.
 */
public class PrioritiesSpinnerAdapter extends TitlesSpinnerAdapter<String>
{
	private List<String> mPriorities;

    public PrioritiesSpinnerAdapter(Context context)
    {
        // No none item, so position and id agree for every label.
        super(context, null);
        mPriorities = Arrays.asList(context.getResources().getStringArray(R.array.spinner_priorities));
        setAdapterList(mPriorities);
    }

    @Override
    protected int getId(String priority)
    {
        // Example: the third label has index 2 and so id 2; a label not in the array gives -1.
        return mPriorities.indexOf(priority);
    }

    @Override
    protected String getTitle(String priority)
    {
        return priority;
    }
}
