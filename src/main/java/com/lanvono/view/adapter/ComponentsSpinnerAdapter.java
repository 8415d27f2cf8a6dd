/*
 * Lists components by name, with a none entry at position 0 whose id -1 stands for no component.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.R;
import com.lanvono.model.Component;

/**
 * Components of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class ComponentsSpinnerAdapter extends TitlesSpinnerAdapter<Component>
{
    public ComponentsSpinnerAdapter(Context context)
    {
        // The none item is built from the text_none string resource, and its third field is -1 as
        // well.
        super(context, new Component(-1, context.getResources().getText(R.string.text_none).toString(), -1));
    }

    @Override
    protected int getId(Component component)
    {
        return component.getId();
    }

    @Override
    protected String getTitle(Component component)
    {
        return component.getName();
    }
}
