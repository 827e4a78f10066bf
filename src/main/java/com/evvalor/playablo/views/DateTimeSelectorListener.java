/*
 * Callback that receives a picked date and time as separate fields plus a millisecond value.
 */
package com.evvalor.playablo.views;

public interface DateTimeSelectorListener {
	public void onDateTimeSelected(int year, int month, int dayOfMonth, int hour, int min, long timeInMillis);
}
