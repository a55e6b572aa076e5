package com.gmail.fenyeer.superalarm.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gmail.fenyeer.superalarm.R;

/**
 * A dialog preference that lets the user pick an integer value with a SeekBar.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{
	private static final String TAG = "SeekBarPreference";

	/**
	 * Callback invoked when the user confirms a new value in the dialog.
	 */
	public static interface OnSeekBarChangedObserver {
		/**
		 * Called after the dialog was closed with a positive result.
		 * 
		 * @param newValue
		 *            The value selected on the SeekBar.
		 */
		public void onSeekBarValueChanged(int newValue);
	}
	
	private OnSeekBarChangedObserver onSeekBarChangedObserver;
	private SeekBar seekBar;
	private TextView textView;
	private int value;
	
	/**
	 * Sets the callback to be invoked when the user confirms a new value.
	 * 
	 * @param onSeekBarChangedObserver
	 *            The callback to be invoked
	 */
	public void setOnSeekBarChangedObserver(
			OnSeekBarChangedObserver onSeekBarChangedObserver) {
		this.onSeekBarChangedObserver = onSeekBarChangedObserver;
	}


	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The SeekBar position is copied into value only on confirm, and the observer, if set, is
		// told of it.
		if (positiveResult) {
			value = seekBar.getProgress();
			if (onSeekBarChangedObserver != null) {
				onSeekBarChangedObserver.onSeekBarValueChanged(value);
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		// The dialog layout must contain R.id.title and R.id.seekBar.
		textView = (TextView)view.findViewById(R.id.title);
		seekBar = (SeekBar)view.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		// Shows the stored value each time the dialog opens.
		seekBar.setProgress(value);
		super.onBindDialogView(view);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		// value is always stored; the bar is updated only while the dialog view is bound and value
		// does not exceed the bar's maximum.
		if(seekBar != null && value <= seekBar.getMax()){
			seekBar.setProgress(value);
		}
	}
}
