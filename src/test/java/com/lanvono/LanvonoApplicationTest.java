/*
 * Checks static helpers of LanvonoApplication and Project under Robolectric: parsing date-times,
 * building date and file-size display strings, and falling back to a default project colour. Each
 * test calls a helper directly with fixed inputs, so no test depends on another running first.
 */
package com.lanvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;

import com.lanvono.model.Project;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanvonoApplicationTest {

    @Test
    public void parseDateTimeReadsZuluOffsetsAndDatesAndRejectsTheRest() {
        assertEquals(1394014830000L,
                LanvonoApplication.parseDateTime("2014-03-05T10:20:30Z").getTime());
        // Gives the same instant as the Z form, because the +02:00 offset is taken off: 12:20:30
        // becomes 10:20:30 UTC.
        assertEquals(1394014830000L,
                LanvonoApplication.parseDateTime("2014-03-05T12:20:30+02:00").getTime());
        assertNull(LanvonoApplication.parseDateTime("yesterday"));
        assertNull(LanvonoApplication.parseDateTime(null));
        // Input that cannot be parsed comes back unchanged, not as null.
        assertEquals("not a date", LanvonoApplication.convertISODateTime("not a date"));
    }

    @Test
    public void convertISODateMakesTheDisplayFormOrKeepsTheInput() {
        // Fixes the language of the month name so the expected string holds on any machine.
        Locale.setDefault(Locale.US);
        assertEquals("March 05, 2014", LanvonoApplication.convertISODate("2014-03-05"));
        assertEquals("soon", LanvonoApplication.convertISODate("soon"));
    }

    @Test
    public void convertFileSizePicksTheUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("512.0 bytes", LanvonoApplication.convertFileSize(context, 512));
        // 1536 / 1024 = 1.5, so the units step by 1024; 512 stays below that step and is shown in
        // bytes.
        assertEquals("1.5 KB", LanvonoApplication.convertFileSize(context, 1536));
        assertEquals("2.25 MB", LanvonoApplication.convertFileSize(context, 2.25 * 1024 * 1024));
    }

    @Test
    public void aProjectThemeOutsideTheSevenIsShownGrey() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Compares resolved colours, so the test holds for whatever resource id getColorId
        // returns, as long as it shows the same colour as grey.
        assertEquals(resources.getColor(R.color.color_project_grey),
                resources.getColor(Project.getColorId("yellow")));
    }
}
