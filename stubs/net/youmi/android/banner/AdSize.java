package net.youmi.android.banner;

/**
 * Stand-in for the Youmi ad SDK's banner size, which no package registry serves: the banner's
 * width and height in dp.
 */
public class AdSize {
	public static final AdSize SIZE_320x50 = new AdSize(320, 50);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
