/*
 * Preference that lets the user pick an alarm sound. A click shows a two-item dialog that launches
 * either the system ringtone picker or a chooser for any audio content. The hosting activity must
 * pass the result to onActivityResult, which keeps the chosen URI and tells the registered
 * listener through onSaveRingtone; onRestoreRingtone and setRingUri read and preset that same
 * field.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class RingSelectPreference extends Preference implements PreferenceManager.OnActivityResultListener {
    private static final String TAG = "RingSelectPreference";
    /**
     * Fixed request code that onActivityResult checks, so results for other requests are left
     * alone.
     */
    private int mRequestCode = 1;
    private IRingSelectPriferenceListener listener;
    private Uri ringUri;


    public RingSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setListener(IRingSelectPriferenceListener listener) {
        this.listener = listener;
    }

    protected void onSaveRingtone(Uri ringtoneUri) {
        ringUri = ringtoneUri;
        if (listener != null) {
            listener.onRingChanged(ringtoneUri);
        }
    }

    protected Uri onRestoreRingtone() {
        return ringUri;
    }

    public void setRingUri(Uri ringUri) {
        this.ringUri = ringUri;
    }


    @Override
    protected void onClick() {
        // Item 0 opens the ringtone picker and item 1 any audio content, both with mRequestCode,
        // and other positions do nothing; the context must be an Activity or the cast fails.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        ((Activity) getContext()).startActivityForResult(intent, mRequestCode);
                        break;
                    case 1:
                        Intent intentMusic = new Intent(Intent.ACTION_GET_CONTENT);
                        intentMusic.setType("audio/*");
                        // The hosting activity hands the result back through onActivityResult.
                        ((Activity) getContext()).startActivityForResult(intentMusic, mRequestCode);

                        break;
                }

            }
        };

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.music_pick_title)
                .setItems(R.array.music_pick_list, listener)
                .create();
        dialog.show();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves other request codes, cancelled picks and missing data to other
        // listeners.
        if (requestCode != mRequestCode || resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        // The ringtone picker returns its choice as an extra, the file chooser as the data.
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        onSaveRingtone(uri != null ? uri : data.getData());
        return true;
    }

    public interface IRingSelectPriferenceListener {
        public void onRingChanged(Uri ringtone);
    }


}
