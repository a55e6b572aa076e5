package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Youmi ad SDK's banner, which no package registry serves: a plain empty view
 * that loads and shows no ad.
 */
public class AdView extends View {

	public AdView(Context context, AdSize adSize) {
		super(context);
	}
}
