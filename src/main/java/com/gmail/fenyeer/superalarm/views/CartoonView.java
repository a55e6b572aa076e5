/*
 * Shows a cartoon bitmap, chosen by a saved preference index, moving diagonally across a
 * SurfaceView, and tells a handler whether each touch landed on it. One thread repaints the
 * surface in a tight loop while another moves the shared position one pixel per step. Both threads
 * start when the surface is created and are told to stop when it is destroyed, and touch handling
 * reads the same position fields.
 */
package com.gmail.fenyeer.superalarm.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gmail.fenyeer.superalarm.CartoonPicker;

import java.util.Random;

public class CartoonView extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	private Bitmap cartoon;
	private boolean sign = false;
	private long signTime, drawTime;
	private int startX, startY;
	private int mapWidth, mapHeight;
	private Paint paint = new Paint();
	private boolean running = false;
	private String label;
	private ClickInterface clickHandler;
	private int w, h;

	private InvalidateThread it;
	private MoveThread mt;


	public CartoonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CartoonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CartoonView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		holder = this.getHolder();
		holder.addCallback(this);
		SharedPreferences csp = context.getSharedPreferences("cartoonType",
				Context.MODE_PRIVATE);
		int cartoonIndex = csp.getInt("cartoonFace", 0);
		
		// An out-of-range saved index falls back to the first cartoon instead of overrunning the
		// array.
		if(cartoonIndex < 0 || cartoonIndex >= CartoonPicker.CARTOONS.length){
			cartoonIndex = 0;
		}
		int face = CartoonPicker.CARTOONS[cartoonIndex];
		cartoon = new BitmapDrawable(context.getResources().openRawResource(
				face)).getBitmap();
		signTime = System.currentTimeMillis();
		drawTime = signTime;
		running = true;
	}

	public void setClickHandler(ClickInterface clickHandler) {
		this.clickHandler = clickHandler;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		mapWidth = cartoon.getWidth();
		mapHeight = cartoon.getHeight();
		Random rnd = new Random();
		// The start position keeps the whole bitmap inside the view; e.g. w = 720 and a
		// 200-pixel-wide bitmap give startX in 0..519. The view must be larger than the bitmap on
		// both axes, since nextInt needs a positive bound.
		startX = rnd.nextInt(w - mapWidth);
		startY = rnd.nextInt(h - mapHeight);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		startThread();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopThread();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (running) {
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()),
					paint);
			drawTime = System.currentTimeMillis();
			// sign flips at most once per draw, and only after more than a second has passed since
			// the last flip.
			if ((drawTime - signTime) > 1000) {
				sign = sign ? false : true;
				signTime = drawTime;
			}
			canvas.drawBitmap(cartoon, startX, startY, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Edges are exclusive, so a touch exactly on the bitmap border counts as a miss;
		// clickHandler must be set before the first touch.
		if (startX < event.getX()
				&& event.getX() < startX + cartoon.getWidth()
				&& startY < event.getY()
				&& event.getY() < startY + cartoon.getHeight()) {

			clickHandler.clickAnimation(true);
		} else {
			clickHandler.clickAnimation(false);
		}
		return super.onTouchEvent(event);
	}

	public void startThread() {
		it = new InvalidateThread();
		mt = new MoveThread();
		it.start();
		mt.start();
	}

	/**
	 * Each thread ends after finishing its current loop pass; the next startThread creates new
	 * ones.
	 */
	public void stopThread() {
		it.setFlag(false);
		mt.setFlag(false);
	}

	/**
	 * Clearing running stops painting and ends the repaint loop, but the move thread keeps going
	 * until stopThread.
	 */
	public void onDestroy() {
		running = false;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	class InvalidateThread extends Thread {
		private boolean flag = true;

		public InvalidateThread() {

		}

		public void run() {
			while (flag && running) {
				try {
					// Any exception here, such as one from a null canvas, is printed and the loop
					// tries again.
					Canvas canvas = holder.lockCanvas(null);
					onDraw(canvas);
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}
	}

	class MoveThread extends Thread {

		private Random rnd = new Random();
		// 0: up-right, 1: down-right, 2: up-left, 3: down-left
		private int forward = rnd.nextInt(4);
		private boolean flag = true;

		public MoveThread() {

		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public void run() {
			// Every 20 ms the position moves one pixel on each axis, about 50 pixels per second.
			// Once the bitmap touches an edge in its direction, a new random direction is drawn;
			// it may repeat the blocked one, which is then redrawn on the next pass.
			while (flag) {

				switch (forward) {
				case 0: {
					if (startX + mapWidth < w && startY > 0) {
						startX++;
						startY--;
					} else {
						forward = rnd.nextInt(4);
					}
					break;
				}
				case 1: {
					if (startX + mapWidth < w && startY + mapHeight < h) {
						startX++;
						startY++;
					} else {
						forward = rnd.nextInt(4);
					}
					break;
				}
				case 2: {
					if (startX > 0 && startY > 0) {
						startX--;
						startY--;
					} else {
						forward = rnd.nextInt(4);
					}
					break;
				}
				case 3: {
					if (startX > 0 && startY + mapHeight < h) {
						startX--;
						startY++;
					} else {
						forward = rnd.nextInt(4);
					}
					break;
				}

				}

				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface ClickInterface {
		public void clickAnimation(boolean flag);
	}
}
