/*
 * Lists people as first name, a space and last name, with no none entry.
 */
package com.lanvono.view.adapter;

import android.content.Context;

import com.lanvono.model.Person;

/**
 * People of the ticket form's assignee spinner.
 */
public class PeopleSpinnerAdapter extends TitlesSpinnerAdapter<Person>
{
    public PeopleSpinnerAdapter(Context context)
    {
        // Passing null leaves out the none entry, so position 0 holds the first person once the
        // list is filled.
        super(context, null);
    }

    @Override
    protected int getId(Person person)
    {
        return person.getId();
    }

    @Override
    protected String getTitle(Person person)
    {
        return person.getFirstName() + " " + person.getLastName();
    }
}
