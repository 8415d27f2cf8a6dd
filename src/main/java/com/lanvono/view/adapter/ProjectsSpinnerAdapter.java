package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.model.Project;

/**
 * Projects of a form's spinner: only real projects, no "All Projects" option.
 */
public class ProjectsSpinnerAdapter extends TitlesSpinnerAdapter<Project>
{
    public ProjectsSpinnerAdapter(Context context)
    {
        super(context, null);
    }

    @Override
    protected int getId(Project project)
    {
        return project.getId();
    }

    @Override
    protected String getTitle(Project project)
    {
        return project.getTitle();
    }
}
