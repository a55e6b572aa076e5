/*
 * Lets the user choose one of three cartoon faces from a Gallery and saves its index under
 * "cartoonFace" in the "cartoonType" preferences. onCreate restores the saved index, resets an
 * out-of-range value to 0 and selects it. Selecting an item shows it in the large preview and
 * records mPosition. Clicking a gallery item, or clicking the preview, commits that index, returns
 * RESULT_OK and finishes. It also adds a banner ad and reports resume and pause to analytics.
 */
package com.gmail.fenyeer.superalarm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;

public class CartoonPicker extends Activity
        implements AdapterView.OnItemSelectedListener,
                AdapterView.OnItemClickListener
{
    public static final String CARTOON_PREFERENCES = "cartoonType";
    public static final String CARTOON_FACE = "cartoonFace";
    /**
     * The saved preference is an index into this array, so reordering it changes which face an
     * existing saved value means.
     */
    public static final int[] CARTOONS = {
        R.drawable.cartoon_cat,  
        R.drawable.cartoon_moon,  
        R.drawable.cartoon_sunny,
    };
    private SharedPreferences mPrefs;
    private Gallery mGallery;
    private ImageView mCartoon;
    /**
     * Index of the item last selected in the gallery; the preview's click handler saves this
     * value.
     */
    private int mPosition;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cartoon_picker);
        

        mGallery = (Gallery)findViewById(R.id.gallery);
        mGallery.setAdapter(new CartoonAdapter());
        mGallery.setOnItemSelectedListener(this);
        mGallery.setOnItemClickListener(this);
        
        mPrefs = getSharedPreferences(CARTOON_PREFERENCES, MODE_PRIVATE);
        
        int face = mPrefs.getInt(CARTOON_FACE, 0);
        // Guards against a saved index that lies outside the current array, such as one left from
        // a longer list.
        if (face < 0 || face >= CARTOONS.length) {
            face = 0;
        }
        
        mCartoon = (ImageView) findViewById(R.id.cartoon_layout);
        mCartoon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCartoon(mPosition);
            }            
        });        
        mGallery.setSelection(face, false);
        
        AdView adView = new AdView(this, AdSize.SIZE_320x50);
        LinearLayout adLayout=(LinearLayout)findViewById(R.id.adLayout);
        adLayout.addView(adView);
    }
    

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        mPosition = position;
        mCartoon.setImageResource(CARTOONS[position]);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        selectCartoon(position);
    }

    /**
     * commit writes synchronously, so the new index is stored before the RESULT_OK result reaches
     * the caller.
     */
    private synchronized void selectCartoon(int position) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(CARTOON_FACE, position);
        ed.commit();
        setResult(RESULT_OK);
        finish();
    }

    class CartoonAdapter extends BaseAdapter {
        public CartoonAdapter() {
        }

        public int getCount() {
            return CARTOONS.length;
        }

        public Object getItem(int position) {
            // Each item is identified only by its index, which is also used as its id.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new ImageView for each position, showing the drawable at that index of
            // CARTOONS.
            ImageView view = new ImageView(CartoonPicker.this);
            view.setImageResource(CARTOONS[position]);

            return view;
        }
    }
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
}
