/*
 * Lets the user pick a transaction date on a month calendar, choose a weekly, monthly or yearly
 * repeat, or mark the transaction as planned for an unspecified future. Calendar taps store
 * selectedDate and relabel the repeat spinner for that date, while month scrolls update
 * monthToShowDate. Both redraw dots where the chosen repeat falls in the shown month. The future
 * switch is encoded as a date in Constants.futureYear, which the constructor reads and
 * getSelectedDate writes. After OK the owner reads the result through getSelectedDate and
 * getRepeatMode.
 */
package com.telvitix.monetal.activityAddTransaction;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Constants;
import com.telvitix.monetal.models.MyStyle;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.util.Date;

public class ViewDatePicker extends RelativeLayout {

    CompactCalendarView calendar;

    Button butOk;
    Spinner spinner;
    TextView tvMonthToShow, tvPlannedInFuture;
    SwitchCompat switchFuture;

    /**
     * Background of the chosen day and color of repeat markers, taken from the theme's income
     * color.
     */
    int colorForSelection;

    public Date selectedDate;
    /**
     * The date whose month is on screen; repeat markers and the delayed reselect in onMonthScroll
     * compare against it.
     */
    Date monthToShowDate;
    ViewDatePickerListener listener;
    ArrayAdapter<String> adapter;
    /**
     * Position 0 is no repeat, 1 weekly, 2 monthly and 3 yearly. Positions 1 to 3 hold placeholder
     * text until updateSpinnerData writes date-based labels into this same array.
     */
    String[] items;



    public ViewDatePicker(Context context, ViewDatePickerListener viewDatePickerListener, DateTime selectedDateTime, String selectedRepeatMode) {
        super(context);
        init();

        colorForSelection = MyStyle.getColor(context, R.attr.colorIncome);

        listener = viewDatePickerListener;
        calendar.setListener(getCompactCalendarViewListener());
        switchFuture.setOnCheckedChangeListener((compoundButton, isChecked) -> onSwitchFutureClick(isChecked));

        // Checked-change listeners fire only on a change, so toggling on and then off runs
        // onSwitchFutureClick(false) and hides the future note whatever state the layout starts
        // in.
        switchFuture.setChecked(true); switchFuture.setChecked(false);
        selectedDate = new Date();
        selectedDate.setTime(selectedDateTime.getMilis());
        // A stored date in Constants.futureYear means "planned for the future": the calendar then
        // opens on today and the switch is turned on.
        if(selectedDateTime.year == Constants.futureYear){
            selectedDate.setTime(new DateTime().getMilis());
            switchFuture.setChecked(true);
        }
        calendar.setCurrentDate(selectedDate);
        // This runs before the spinner is configured, since selecting an item redraws repeat
        // markers, which read monthToShowDate.
        updateMonthName(selectedDate);

        configureRepeatModeSpinner(context,selectedRepeatMode);

        updateSpinnerData(selectedDate);
        butOk.setOnClickListener(v -> {
            if(listener != null) listener.onViewDatePicker_OkClicked();
        });
    }
    private void configureRepeatModeSpinner(Context context, String selectedRepeatMode){
        items = new String[]{getContext().getString(R.string.neverRepeat),"1", "2", "3"};

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                checkSpinnerColor();
                updateCalendarRepeatPoints();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Maps the stored repeat string, in the formats getRepeatMode writes, back to a position:
        // "" is never, "w…" weekly, "y…" yearly, and any other text monthly.
        if(selectedRepeatMode.equals("")) spinner.setSelection(0,true);
        else {
            if(selectedRepeatMode.charAt(0) == 'w') spinner.setSelection(1,true);
            else if(selectedRepeatMode.charAt(0) == 'y') spinner.setSelection(3,true);
            else spinner.setSelection(2,true);
        }
    }
    private void onSwitchFutureClick(Boolean isChecked) {
        if(isChecked) tvPlannedInFuture.setVisibility(VISIBLE);
        else tvPlannedInFuture.setVisibility(GONE);
    }
    private CompactCalendarView.CompactCalendarViewListener getCompactCalendarViewListener() {
        return new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                selectedDate = dateClicked;
                calendar.setCurrentSelectedDayBackgroundColor(colorForSelection);
                int selectedItem = spinner.getSelectedItemPosition();
                updateSpinnerData(dateClicked);
                // Selecting another position and then the saved one forces a selection change, so
                // the spinner rebuilds its selected view with the new label text.
                if(selectedItem == 0) spinner.setSelection(1,true);
                else spinner.setSelection(0,true);
                spinner.setSelection(selectedItem,true);
                checkSpinnerColor();
                //to redraw spinner (text color)
                updateCalendarRepeatPoints();
                updateMonthName(dateClicked);
            }
            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Month and year are compared, so the same month in another year is no match.
                if (firstDayOfNewMonth.getMonth() != selectedDate.getMonth() || firstDayOfNewMonth.getYear() != selectedDate.getYear())
                    calendar.setCurrentSelectedDayBackgroundColor(Color.TRANSPARENT);
                else {
                    // Re-selects the day after a 500 ms delay, and only if the shown month still
                    // matches, since further scrolling in the meantime changes monthToShowDate
                    // through updateMonthName.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (monthToShowDate.getMonth() == selectedDate.getMonth() && monthToShowDate.getYear() == selectedDate.getYear()) {
                            calendar.setCurrentDate(selectedDate);
                            calendar.setCurrentSelectedDayBackgroundColor(colorForSelection);
                        }
                    }, 500);
                }
                updateMonthName(firstDayOfNewMonth);
                updateCalendarRepeatPoints();
            }
        };
    }
    /**
     * Clears all markers and redraws them for the month in monthToShowDate; the yearly and
     * never-repeat positions add none.
     */
    public void updateCalendarRepeatPoints(){
        calendar.removeAllEvents();

        if(spinner.getSelectedItemPosition() == 1){ //=Every week DAY
            DateTime selectedDateTime = new DateTime(selectedDate.getDate(),selectedDate.getMonth(),(selectedDate.getYear() + 1900));

            DateTime dateTime = new DateTime(selectedDate.getDate(),selectedDate.getMonth(),(selectedDate.getYear() + 1900));
            String weekDay = dateTime.dayOFWeek();
            // The month and year become the shown ones.
            dateTime.month = monthToShowDate.getMonth();
            dateTime.year = monthToShowDate.getYear() + 1900;

            // Walks every day of the shown month and marks those with the selected weekday that
            // fall strictly after the selected date, so the selected day and earlier weeks get no
            // dot.
            for (int day = 1; day <= dateTime.daysInMonth(); day++){
                dateTime.day = day;
                if(dateTime.dayOFWeek().equals(weekDay) && dateTime.compareTo(selectedDateTime) > 0){
                    Event event = new Event(colorForSelection,dateTime.getMilis());
                    calendar.addEvent(event,true);
                }
            }
        }
        if(spinner.getSelectedItemPosition() == 2){ //= Every month DATE
            // A monthly repeat falls on the selected day-of-month in the shown month; it gets a
            // dot only when that day is after today.
            DateTime dateTime = new DateTime(selectedDate.getDate(),monthToShowDate.getMonth(),(monthToShowDate.getYear() + 1900));
            if(dateTime.compareTo(DateTime.today()) == 1) {
                Event event = new Event(colorForSelection, dateTime.getMilis());
                calendar.addEvent(event, true);
            }
        }
    }
    /**
     * Uses the primary text color when a repeat is chosen and the secondary one for never. If the
     * selected view is missing or is not a TextView, the exception is swallowed and the color
     * stays unchanged.
     */
    public void checkSpinnerColor(){
        try {
            TextView item = (TextView) spinner.getSelectedView();

            boolean repeat = !item.getText().toString().equals(getContext().getString(R.string.neverRepeat));
            if(repeat) item.setTextColor(MyStyle.getColor(getContext(),R.attr.colorTextPrimary));
            else item.setTextColor(MyStyle.getColor(getContext(),R.attr.colorTextSecondary));
        } catch (Exception e) {}
    }
    /**
     * Records the shown month, which the markers and the scroll handler read; the year is appended
     * only when it differs from the current year.
     */
    public void updateMonthName(Date date){
        monthToShowDate = date;
        DateTime dateTime = new DateTime(date.getDay(), date.getMonth(),date.getYear());
        tvMonthToShow.setText(dateTime.getMonth());
        if(date.getYear() + 1900 != DateTime.today().year)
            tvMonthToShow.setText(tvMonthToShow.getText() + " " + DateFormat.format("yyyy",date));
    }

    /**
     * Labels for the given date: full weekday name, day of month, and day with standalone month
     * name. notifyDataSetChanged lets the spinner pick them up.
     */
    private void updateSpinnerData(Date dateToUpdate) {
        items[1] = getContext().getString(R.string.repeatEveryWEEKDAY, DateFormat.format("EEEE",dateToUpdate));
        items[2] = getContext().getString(R.string.repeatEveryDAYofMonth, DateFormat.format("d", dateToUpdate));
        items[3] = getContext().getString(R.string.repeat) + " " + DateFormat.format("d LLLL", dateToUpdate);
        adapter.notifyDataSetChanged();
    }

    /**
     * Layout-inflation constructor: it only inflates and binds views, so selectedDate, the
     * listeners and the spinner adapter stay unset.
     */
    public ViewDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        inflate(getContext(),R.layout.view_date_picker, this);
        calendar = findViewById(R.id.compactcalendar_view);
        spinner = findViewById(R.id.spinner);
        butOk = findViewById(R.id.butOk);
        tvMonthToShow = findViewById(R.id.tvMonthToShow);
        switchFuture = findViewById(R.id.switchFuture);
        tvPlannedInFuture = findViewById(R.id.tvPlannedInFuture);
    }
    public DateTime getSelectedDate(){
        // A future selection returns day 1, month value 1, of Constants.futureYear; the
        // constructor checks only its year.
        if(switchFuture.isChecked()) return new DateTime(1,1,Constants.futureYear);
        else {
            // Date.getYear counts from 1900, hence the offset; the 0-based getMonth is passed
            // unchanged, as in the other DateTime calls here.
            return new DateTime(selectedDate.getDate(), selectedDate.getMonth(), (selectedDate.getYear() + 1900));
        }
    }
    public String getRepeatMode(){
        // A "future" selection never repeats. Weekly is stored as "w" plus the weekday, where
        // Date.getDay is 0 for Sunday. Monthly is the day of month. Yearly is "y d.m" with a
        // 1-based month, as DateTime(String) reads it. For Wednesday 15 March: "w 3", "15", "y 15.3".
        if(spinner.getSelectedItemPosition() != 0 && !switchFuture.isChecked()){
            if(spinner.getSelectedItemPosition() == 1) return "w " + selectedDate.getDay();
            else if (spinner.getSelectedItemPosition() == 2) return String.valueOf(selectedDate.getDate());
            else if (spinner.getSelectedItemPosition() == 3) return "y " + selectedDate.getDate() + "." + (selectedDate.getMonth() + 1);
        }
        return "";
    }

    public interface ViewDatePickerListener{
        void onViewDatePicker_OkClicked();
    }
}
