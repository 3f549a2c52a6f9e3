/*
 * A date entry field that expects eight digits in year-month-day order. On its first focus it
 * fills in today's date. getDate(true) re-reads and strictly checks the text; it shows a toast on
 * bad input and then returns an empty string. getJulianDate converts the last valid date through a
 * native call.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.tool.MyToast;

public class MyCalendar extends EditText implements  View.OnFocusChangeListener{
	public static final int InitMills = 0;
	private boolean inited = false;
	private int Year;
	private int Month;
	private int Day;
	private int julianDate;
	private boolean hasInput = false;
	public MyCalendar(Context context) {
		super(context);

		this.setOnFocusChangeListener(this);
	}

	public MyCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnFocusChangeListener(this);
	}
	public MyCalendar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnFocusChangeListener(this);
	}

	public String getDate(boolean update) {
		if(update)
			update();
		// Month is zero-based, as Time gives it, hence the +1 and the padding: Month 8 gives "09"
		// and Day 7 gives "07". The result is empty while there is no valid input.
		return (!hasInput) ? "" : String.valueOf(Year)	+ ((Month + 1 < 10) ? "0" + (Month + 1) : (Month + 1))
				+ ((Day < 10) ? "0" + Day : Day);
	}
	
	/**
	 * Returns 0 without valid input; the month is made one-based before the native conversion.
	 */
	public int getJulianDate() {
		if(!hasInput)
			return 0;
		julianDate = gregorianToJulian(Year, Month+1, Day); 
		return julianDate;
	}
	private native int gregorianToJulian(int year, int month, int day);

	private void update() {
		String date = getText().toString();
		// Text that is non-empty but not eight characters, or that fails the strict parse, shows a
		// toast and counts as no input; empty text counts as no input without a toast. In either
		// case Year, Month and Day keep their old values.
		if((date.length() > 0 && date.length() != 8)  || (date.length() == 8 && !(isValidDate(date)))) {
			hasInput = false;
			MyToast.Toast(this.getContext(), R.string.date_err);
		} else if (date.length() == 0)
			hasInput = false;
		else {
			hasInput = true;
			Time t = new Time();
			// Time.parse accepts this eight-digit form and gives a zero-based month.
			t.parse(this.getText().toString());
			Year = t.year;
			Month = t.month;
			Day = t.monthDay;
		}
	}
	
	boolean isValidDate(String str) {
	    boolean convertSuccess = true;
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	    try {
	      // With leniency off, values such as month 13 are rejected instead of rolling over into
	      // the next year.
	      format.setLenient(false);
	      format.parse(str);
	    } catch (Exception e) {
	      convertSuccess = false;
	    }
	    return convertSuccess;
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the first focus fills in the date and moves the cursor to the end; later focus
		// changes leave the text alone.
		if (this.hasFocus() && !inited) {
			Time t = new Time();
			t.setToNow();
			Year = t.year;
			Month = t.month;
			Day = t.monthDay;
			hasInput = true;
			this.setText(getDate(false));
			CharSequence text = this.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
			inited = true;
		} 
	} 
}
