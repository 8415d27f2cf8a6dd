package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.R;
import com.lanvono.model.CustomFieldValue;

/**
 * Values of a custom field of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class CustomFieldValuesSpinnerAdapter extends TitlesSpinnerAdapter<CustomFieldValue>
{
    public CustomFieldValuesSpinnerAdapter(Context context)
    {
        super(context, new CustomFieldValue(0, -1, -1, context.getResources().getText(R.string.text_none).toString()));
    }

    @Override
    protected int getId(CustomFieldValue customFieldValue)
    {
        return customFieldValue.getId();
    }

    @Override
    protected String getTitle(CustomFieldValue customFieldValue)
    {
        return customFieldValue.getValue();
    }
}
