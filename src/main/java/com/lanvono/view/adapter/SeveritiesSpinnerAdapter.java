/*
 * Lists severities by name, with a none entry at position 0 whose id -1 means no severity.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.R;
import com.lanvono.model.Severity;

/**
 * Severities of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class SeveritiesSpinnerAdapter extends TitlesSpinnerAdapter<Severity>
{
    public SeveritiesSpinnerAdapter(Context context)
    {
        // The none severity is built from the text_none string with -1 as its numeric fields, so
        // getId reports -1 for it.
        super(context, new Severity(-1, context.getResources().getText(R.string.text_none).toString(), -1));
    }

    @Override
    protected int getId(Severity severity)
    {
        return severity.getId();
    }

    @Override
    protected String getTitle(Severity severity)
    {
        return severity.getName();
    }
}
