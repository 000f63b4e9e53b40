/*
 * Callbacks for a calendar view's date selection and displayed month and year changes.
 */
package obretec.valuetech.parentapp_qimam.CalendarLib;

public interface onMFCalendarViewListener {
    public abstract void onDateChanged(String date);

    public abstract void onDisplayedMonthChanged(int Month, int Year, String SelectedDate);
}
