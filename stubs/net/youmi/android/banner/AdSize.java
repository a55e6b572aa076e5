package net.youmi.android.banner;

/**
 * Stand-in for the Youmi ad SDK's banner size, which no package registry serves.
 */
public class AdSize {
	public static final AdSize SIZE_320x50 = new AdSize();
}
