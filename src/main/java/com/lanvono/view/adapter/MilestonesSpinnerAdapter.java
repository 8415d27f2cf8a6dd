/*
 * Lists milestones by title, with a none entry at position 0 whose id -1 means no milestone.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.R;
import com.lanvono.model.Milestone;

/**
 * Milestones of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class MilestonesSpinnerAdapter extends TitlesSpinnerAdapter<Milestone>
{
    public MilestonesSpinnerAdapter(Context context)
    {
        // The none milestone is made from the text_none string with both numeric fields -1, so
        // getId returns -1 for it.
        super(context, new Milestone(-1, -1, context.getResources().getText(R.string.text_none).toString()));
    }

    @Override
    protected int getId(Milestone milestone)
    {
        return milestone.getId();
    }

    @Override
    protected String getTitle(Milestone milestone)
    {
        return milestone.getTitle();
    }
}
