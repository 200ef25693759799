package com.solrebex.components;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date picker dialog whose dates are kept between a minimum and a maximum date. A null limit
 * means the picker's own default (1900-01-01 to 2100-12-31).
 */
public class LimitedRangeDatePickerDialog extends DatePickerDialog {

    public LimitedRangeDatePickerDialog(Context context, OnDateSetListener callBack, int year,
                                        int monthOfYear, int dayOfMonth, Calendar minDate, Calendar maxDate) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        setMinDate(minDate);
        setMaxDate(maxDate);
    }

    public void setMinDate(Calendar minDate) {
        Calendar date = (minDate != null) ? minDate : new GregorianCalendar(1900, Calendar.JANUARY, 1);
        getDatePicker().setMinDate(date.getTimeInMillis());
    }

    public void setMaxDate(Calendar maxDate) {
        Calendar date = (maxDate != null) ? maxDate : new GregorianCalendar(2100, Calendar.DECEMBER, 31);
        getDatePicker().setMaxDate(date.getTimeInMillis());
    }
}
