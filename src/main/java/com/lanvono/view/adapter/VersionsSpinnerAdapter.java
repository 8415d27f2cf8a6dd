/*
 * Adapts Version items for the base titles spinner adapter: the constructor supplies its
 * placeholder item, and the two overrides map each version to its id and name.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.R;
import com.lanvono.model.Version;

/**
 * Versions of the ticket form's spinner, after a leading "none" option (id -1).
 */
public class VersionsSpinnerAdapter extends TitlesSpinnerAdapter<Version>
{
    public VersionsSpinnerAdapter(Context context)
    {
        // The placeholder's label comes from the context's string resources, so it follows the
        // device language.
        super(context, new Version(-1, context.getResources().getText(R.string.text_none).toString(), -1));
    }

    @Override
    protected int getId(Version version)
    {
        return version.getId();
    }

    @Override
    protected String getTitle(Version version)
    {
        return version.getName();
    }
}
