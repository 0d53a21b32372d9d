/*
 * Shows a date dialog, followed by a 24-hour time dialog when precise time is on. The dialog
 * starts at a parsed date text clamped into [mBeginTime, mEndTime], and the chosen time in ms goes
 * to the Callback. show parses the text with DateFormatUtils.str2Long, and both dialogs' listeners
 * write into one shared Calendar. deliver zeroes the Calendar's seconds and milliseconds and
 * clamps it again before calling onTimeSelected.
 */
package quadetia.dubanzhushou.datepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a date (and the hour and minute when precise time is on) between two bounds and hands the
 * chosen time in ms to the callback.
 */
public class CustomDatePicker {
    public interface Callback {
        void onTimeSelected(long timestamp);
    }

    private final Context mContext;
    private final Callback mCallback;
    private final long mBeginTime, mEndTime;
    private boolean mCancelable = true;
    private boolean mCanShowPreciseTime;
    private boolean mScrollLoop, mCanShowAnim;

    public CustomDatePicker(Context context, Callback callback, long beginTimestamp, long endTimestamp) {
        mContext = context;
        mCallback = callback;
        mBeginTime = beginTimestamp;
        mEndTime = endTimestamp;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public void setCanShowPreciseTime(boolean canShowPreciseTime) {
        mCanShowPreciseTime = canShowPreciseTime;
    }

    public void setScrollLoop(boolean canLoop) {
        mScrollLoop = canLoop;
    }

    public void setCanShowAnim(boolean canShowAnim) {
        mCanShowAnim = canShowAnim;
    }

    /** Opens the picker at the given date text, or at the nearest bound when it is outside them. */
    public void show(String dateStr) {
        // str2Long returns 0 when the text does not parse. With precise time on, a date-only text
        // such as "2020-01-01" fails the "yyyy-MM-dd HH:mm" pattern, so the next step retries with
        // the date-only pattern.
        long shown = DateFormatUtils.str2Long(dateStr, mCanShowPreciseTime);
        if (shown == 0) shown = DateFormatUtils.str2Long(dateStr, false);
        // Clamps into the bounds, e.g. begin 100, end 500, parsed 900 → 500. An unparsable text
        // leaves 0, which becomes mBeginTime whenever the begin time is positive.
        shown = Math.max(mBeginTime, Math.min(mEndTime, shown));
        final Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(shown);
        DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set(year, month, day) keeps the hour and minute already in the calendar, so
                // date-only mode resets them to midnight itself.
                selected.set(year, month, dayOfMonth);
                if (!mCanShowPreciseTime) {
                    selected.set(Calendar.HOUR_OF_DAY, 0);
                    selected.set(Calendar.MINUTE, 0);
                    deliver(selected);
                    return;
                }
                // The time dialog opens at the start value's hour and minute, in 24-hour mode
                // (last argument true).
                new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        selected.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selected.set(Calendar.MINUTE, minute);
                        deliver(selected);
                    }
                }, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), true).show();
            }
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        // These bounds limit only the day the widget offers. A picked day at a bound can still
        // carry an hour outside the range, which deliver clamps.
        dialog.getDatePicker().setMinDate(mBeginTime);
        dialog.getDatePicker().setMaxDate(mEndTime);
        dialog.setCancelable(mCancelable);
        dialog.show();
    }

    private void deliver(Calendar selected) {
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        // Second clamp, e.g. begin is 10:30 on some day and the user picks that day in date-only
        // mode (00:00): the callback receives mBeginTime instead.
        long time = Math.max(mBeginTime, Math.min(mEndTime, selected.getTimeInMillis()));
        mCallback.onTimeSelected(time);
    }
}
