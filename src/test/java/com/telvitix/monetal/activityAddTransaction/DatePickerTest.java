/*
 * Tests the date picker dialog of the add screen: planned future entries, choosing a day by
 * touching the calendar, repeat modes, and scrolling across months. openPicker opens the dialog
 * and finds the picker in it, tapDay sends a synthetic tap at a computed calendar cell, and repeat
 * selects a spinner position. As the tests check, position 0 means no repeat and 1, 2 and 3 mean
 * weekly, monthly and yearly. Saved results are read back through AddScreen.last and sum.
 */
package com.telvitix.monetal.activityAddTransaction;

import static com.telvitix.monetal.activityAddTransaction.AddScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class DatePickerTest extends AppTestBase {

    static ViewDatePicker openPicker(ActivityAddTransaction add) {
        add.findViewById(R.id.butDate).performClick();
        idle();
        // The picker is the first ViewDatePicker found in the latest dialog's window.
        return (ViewDatePicker) first(content(ShadowDialog.getLatestDialog()), ViewDatePicker.class);
    }

    /** Taps the day in the calendar's second week row, column 0 (Monday) to 6. */
    static void tapDay(ViewDatePicker picker, int column) {
        View calendar = picker.findViewById(R.id.compactcalendar_view);
        // x is the centre of the column's seventh of the width: at width 700, column 0 gives 50
        // and column 1 gives 150. y at 30% of the height falls on the second week row.
        float x = (column + 0.5f) * calendar.getWidth() / 7, y = calendar.getHeight() * 0.3f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point register as a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void repeat(ViewDatePicker picker, int position) {
        ((Spinner) picker.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    @Test
    public void anotherDayWithAWeeklyRepeatAndAPlannedOne() {
        start("Cash", 10000L, "");
        ActivityAddTransaction planned = open("Cash", R.id.butMinus);
        keys(planned, R.id.tv5, R.id.tvOk);
        ViewDatePicker picker = openPicker(planned);
        // switchFuture marks the entry as planned. The date button then reads "In the future
        // (2099)" and the saved transaction reports isFutured.
        picker.findViewById(R.id.switchFuture).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tvPlannedInFuture).getVisibility());
        picker.findViewById(R.id.butOk).performClick();
        assertEquals("In the future (2099)", text(planned, R.id.butDate));
        tag(planned, "Sport").performClick();
        assertTrue(last().isFutured());

        // The Monday of the month's second week, or the Tuesday after it when that is today.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar's weekdays run from Sunday=1 to Saturday=7, so (weekday + 5) % 7 counts days
        // since Monday. For a month starting on Wednesday (4), that gives 9 % 7 = 2, and the date
        // is 8 − 2 = 6, the Monday of the second week row.
        int day = 8 - (first.get(Calendar.DAY_OF_WEEK) + 5) % 7, column = 0;
        DateTime today = DateTime.today();
        // Moves to the Tuesday next to it, one column right, when that Monday is today.
        if (day == today.day) { day++; column++; }
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        keys(add, R.id.tv7, R.id.tvOk);
        picker = openPicker(add);
        tapDay(picker, column);
        repeat(picker, 1);
        picker.findViewById(R.id.butOk).performClick();
        DateTime chosen = new DateTime(day, today.month, today.year);
        assertEquals(chosen.getDayMonthYear(add), text(add, R.id.butDate));
        assertEquals("Repeat every " + chosen.dayOFWeek(), text(add, R.id.tvRepeat));
        tag(add, "Sport").performClick();
        // A weekly repeat saves the entry on the chosen day with an empty repeatMode, plus a
        // template seven days later whose repeatMode starts with "w ".
        assertTrue(Singleton.data.transactions.stream().anyMatch(t -> t.sum == 700 && t.repeatMode.isEmpty() && t.date.equals(chosen)));
        chosen.incrementByDays(7);
        assertTrue(Singleton.data.transactions.stream().anyMatch(t -> t.sum == 700 && t.repeatMode.startsWith("w ") && t.date.equals(chosen)));
        // Both the planned 5 and the dated 7 are taken from Cash; the weekly template is not.
        assertEquals(10000 - 500 - 700, sum("Cash"));
    }

    /** Twelve months on, the calendar stays on the same month of the next year. */
    @Test
    public void theCalendarStaysOnTheSameMonthOfAnotherYear() {
        start("Cash", 10000L, "");
        ActivityAddTransaction add = open("Cash", R.id.butMinus);
        CompactCalendarView calendar = openPicker(add).findViewById(R.id.compactcalendar_view);
        // Twelve scrolls move a year ahead; idleFor(600) lets the scrolls finish before the shown
        // month is read.
        for (int i = 0; i < 12; i++) calendar.scrollRight();
        idleFor(600);
        Calendar shown = Calendar.getInstance();
        shown.setTime(calendar.getFirstDayOfCurrentMonth());
        assertEquals(DateTime.today().year + 1, shown.get(Calendar.YEAR));
        assertEquals(DateTime.today().month, shown.get(Calendar.MONTH));
    }

    // Each repeat's template lands one period after the entry: weekly on the next same weekday, monthly on
    // the same day next month, yearly on the same day and month next year; never repeat makes none.
    @Test
    public void repeatsLandOnePeriodLater() {
        start("Cash", 10000L, "");
        DateTime today = DateTime.today();
        // Indexed by spinner position. Position 0, no repeat, has no template date. The yearly
        // date is built with year + 1, and the weekly and monthly ones are shifted copies of
        // today.
        DateTime[] next = {null, today.getCopy(), today.getCopy(), new DateTime(today.day, today.month, today.year + 1)};
        next[1].incrementByDays(7);
        next[2].incrementMonth();
        for (int mode = 0; mode < 4; mode++) {
            int count = Singleton.data.transactions.size();
            ActivityAddTransaction add = open("Cash", R.id.butMinus);
            keys(add, R.id.tv1, R.id.tvOk);
            ViewDatePicker picker = openPicker(add);
            repeat(picker, mode);
            picker.findViewById(R.id.butOk).performClick();
            tag(add, "Sport").performClick();
            // No repeat adds one transaction; each repeat adds two, the entry and its template one
            // period later.
            assertEquals(mode == 0 ? 1 : 2, Singleton.data.transactions.size() - count);
            if (mode > 0) assertEquals(next[mode], last().date);
        }
        assertTrue(last().repeatMode.startsWith("y "));
        // Four entries of 1 each lower Cash by 400, so the templates do not count against the sum.
        assertEquals(10000 - 4 * 100, sum("Cash"));
    }

    /** A weekly repeat marks its weekdays in the same month of the next year too. */
    @Test
    public void weeklyRepeatMarksTheSameMonthOfTheNextYear() {
        start("Cash", 10000L, "");
        ViewDatePicker picker = openPicker(open("Cash", R.id.butMinus));
        repeat(picker, 1);
        CompactCalendarView calendar = picker.findViewById(R.id.compactcalendar_view);
        for (int i = 0; i < 12; i++) calendar.scrollRight();
        idleFor(600);
        // Scrolled twelve months ahead, the month still has weekly repeat markers.
        assertFalse(calendar.getEventsForMonth(calendar.getFirstDayOfCurrentMonth()).isEmpty());
    }
}
