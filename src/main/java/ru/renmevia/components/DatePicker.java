/*
 * Shows a chosen date on a button and lets the user change it through the platform
 * DatePickerDialog. Every date entering the view, whether from code or from the dialog listener,
 * passes through setDate. setDate caps the date at a limit twelve years before today, stores a
 * copy and writes the button text. Because of that, init must inflate the layout and inject the
 * button before its first setDate call.
 */
package ru.renmevia.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.renmevia.R;

public class DatePicker extends FrameLayout {

    /**
     * The deprecated constructor counts years from 1900 and months from 0.
     */
    private Date date = new Date(101, 0, 1);//default: Jan 1, 2001

    // latest allowed date, recalculated in init()
    private Date latestDate = new Date(101, 8, 12);

    private Dialog dateDialog;
    /**
     * Dates are shown in the long Russian format until setDateFormat replaces it.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, new Locale("ru"));

    @InjectView(R.id.date)
    private Button dateButton;


    public DatePicker(Context context) {
        super(context);
        init(null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Injection needs the inflated views, and the setDate call below needs dateButton, so this
        // order must stay.
        LayoutInflater.from(getContext()).inflate(R.layout.date_picker, this);
        Aibolit.doInjections(this);
        Date now = new Date();
        // getYear() is the year minus 1900, so subtracting 12 gives today's day and month twelve
        // years back at midnight. This always replaces the field initializer's value.
        latestDate = new Date(now.getYear() - 12, now.getMonth(), now.getDate());
        setDate(date);
    }

    public void setDateFormat(DateFormat dateFormat) {
        // A new format takes effect only on the next setDate, and the button keeps its current
        // text until then.
        this.dateFormat = dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        // This pattern is formatted with the device's default locale.
        this.dateFormat = new SimpleDateFormat(dateFormat);
    }

    public void setDate(Date date) {
        // A null date, or one later than the limit, is replaced by a copy of latestDate; for
        // example, a day ten years ago is after the limit, so the button shows the limit day.
        if (date == null || date.after(latestDate)) {
            Log.d("date", "after");
            this.date = latestDate != null ? cloneDate(latestDate) : null;
            dateButton.setText(dateFormat.format(latestDate));
            return;
        }
        // A copy is stored so later changes to the caller's Date object do not alter this view.
        this.date = date == null ? null : cloneDate(date);
        dateButton.setText(date != null ? getFormattedDate() : null);
    }

    public Date getDate() {
        // The result is a copy, so callers cannot change the stored date through it.
        return date != null ? cloneDate(date) : null;
    }

    private Date cloneDate(Date date) {
        return new Date(date.getTime());
    }

    private String getFormattedDate() {
        return dateFormat.format(date);
    }

    private Date packToDate(int year, int month, int dayOfMonth) {
        // Calendar keeps the current time of day, so picking the limit day itself gives a moment
        // after latestDate's midnight, and setDate swaps in latestDate, which shows the same day.
        // The month is zero-based, as DatePickerDialog passes it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar.getTime();
    }

    @InjectOnClickListener(R.id.date)
    private void onDateEditTextClick(View view) {
        showDatePickerDialog();
    }


    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        // The dialog opens on the stored date, or on today when none is stored.
        calendar.setTime(date != null ? date : new Date());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // No second dialog is created while one is already showing, for example after a double
        // tap.
        if ((dateDialog == null) || !dateDialog.isShowing()) {
            dateDialog = new DatePickerDialog(getContext(), new DateSetListener(), year, month, day);
            dateDialog.show();
        }
    }

    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
            setDate(packToDate(year, month, dayOfMonth));
        }
    }

    public void setButtonBackground(int res) {
        dateButton.setBackgroundResource(res);
        // Besides the background, the text color is switched to the header_text color.
        dateButton.setTextColor(getResources().getColor(R.color.header_text));
    }
}
