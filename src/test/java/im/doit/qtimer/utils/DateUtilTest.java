/*
 * Unit test checking that DateUtil.format renders a Calendar in the given date pattern and returns
 * null for a null calendar.
 */
package im.doit.qtimer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void formatsACalendarInThePatternAndNullAsNull() {
        // Single-digit hour, minute and second check that the pattern pads them, for example 9 to
        // 09.
        Calendar cal = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 9, 5, 7);

        assertEquals("2026-12-12 09:05:07", DateUtil.format(cal, "yyyy-MM-dd HH:mm:ss"));
        assertNull(DateUtil.format(null, "yyyy-MM-dd"));
    }
}
