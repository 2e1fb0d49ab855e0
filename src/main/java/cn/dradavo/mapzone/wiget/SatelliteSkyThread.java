/*
 * Draws a satellite sky plot onto a SurfaceHolder from a background thread. Producers call
 * enqueueSatellites, which offers each list onto a static bounded queue shared by every instance,
 * and run blocks on that queue and paints each list it takes. resize scales the background, sets
 * the plot center and radius, and paints an empty plot. It must be called before any drawing,
 * because the background bitmap is drawn on every frame. The holder serves as the lock, so
 * resizing, enqueuing and frame drawing never interleave.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.location.GpsSatellite;
import android.view.SurfaceHolder;

import app.render.overlay.SymbolStyles;
import cn.dradavo.mapzone.R;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class SatelliteSkyThread extends Thread {
	/**
	 * Capacity is 60; when the queue is full, offer returns false and the new list is dropped
	 * instead of blocking the caller.
	 */
	public static final LinkedBlockingQueue<List<GpsSatellite>> satelliteQueue = new LinkedBlockingQueue<List<GpsSatellite>>(
			60);
	private SurfaceHolder holder;
	private boolean running = true;
	private Resources resources;
	private Paint paint;
	private int centerX = 0;
	private int centerY = 0;
	/**
	 * Plot radius in pixels; resize replaces this default with half the scaled background width.
	 */
	public int radius = 217;
	private Bitmap background;

	public SatelliteSkyThread(SurfaceHolder holder, Context context) {
		new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		this.holder = holder;
		this.resources = context.getResources();
		this.paint = new Paint();
		this.paint.setSubpixelText(true);
		this.paint.setAntiAlias(true);
		this.paint.setFilterBitmap(true);
		// Translucent dark gray is only the starting color; drawSatellite overwrites the paint
		// color for each satellite.
		this.paint.setARGB(125, 20, 20, 20);
		this.paint.setTextSize(SymbolStyles.toRoundedPixels(2, 12.0F));
		this.paint.setTextAlign(Paint.Align.CENTER);
	}

	// 按视图尺寸缩放背景图并重绘
	public void resize(int w, int h, int top) {
		// Locks the same holder used by run, so a frame never draws with a half-updated center or
		// bitmap.
		synchronized (this.holder) {
			this.centerX = (w / 2);
			this.centerY = (h / 2);
			// The bitmap is a square sized to the smaller view side minus top; for example,
			// w=1080, h=1500 and top=80 give 1000 px and a radius of 500.
			int min = Math.min(w, h) - top;
			this.background = BitmapFactory.decodeResource(this.resources,
					R.drawable.ic_gnss_satellites_bg);
			this.background = Bitmap.createScaledBitmap(this.background, min,
					min, true);

			this.radius = (this.background.getWidth() / 2);
			drawStatic();
		}
	}

	/**
	 * Afterwards the background is null, so no drawing may happen until resize runs again.
	 */
	public void recycleBitmap() {
		if ((background != null) && (!background.isRecycled())) {
			background.recycle();
			background = null;
		}
	}

	public void run() {
		// setRunning(false) only takes effect once the pending take returns or is interrupted.
		while (this.running) {
			Canvas canvas = null;
			try {
				// The fixed 17 ms pause caps redraws near 60 per second; take then blocks until a
				// list arrives.
				Thread.sleep(17L);// 约每秒60帧
				List<GpsSatellite> list = satelliteQueue.take();
				synchronized (this.holder) {
					canvas = this.holder.lockCanvas(null);
					drawSatellites(canvas, list);
				}
				// The finally block still runs on continue, so the canvas is posted every frame.
				continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					this.holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void drawStatic() {
		Canvas canvas = null;
		try {
			synchronized (this.holder) {
				// lockCanvas returns null when the surface is not ready; drawSatellites then draws
				// nothing and finally skips unlocking.
				canvas = this.holder.lockCanvas();
				drawSatellites(canvas, null);
			}
		} finally {
			if (canvas != null)
				this.holder.unlockCanvasAndPost(canvas);
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void enqueueSatellites(List<GpsSatellite> satellites) {
		synchronized (this.holder) {
			try {
				// Holding the holder lock makes producers wait while a frame is drawn, but offer
				// itself never blocks.
				satelliteQueue.offer(satellites);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void drawCenterImage(Canvas canvas, int x, int y, int radius) {
		canvas.drawBitmap(this.background, x - radius, y - radius, this.paint);
	}

	private void drawSatellite(Canvas canvas, GpsSatellite satellite, int x,
			int y, int maxRadius, int colorIndex) {
		// Elevation maps linearly to distance from the center: 90° sits at the center and 0° at
		// maxRadius-2; for example, radius 217 and elevation 45 give 215 * 0.5 = 107.5 px.
		double distanceFromCenter = (maxRadius - 2)
				* ((90.0F - satellite.getElevation()) / 90.0F);
		// Subtracting 90° puts azimuth 0 straight up and 90 to the right, because screen y grows
		// downward: azimuth 0 gives cos 0 and sin -1, placing the dot above the center.
		double radians = toRadians(satellite.getAzimuth() - 90.0D);

		double screenX = x + distanceFromCenter * Math.cos(radians);
		double screenY = y + distanceFromCenter * Math.sin(radians);
		// Indices 0 to 10 get fixed colors, and larger indices derive a color by modulo
		// arithmetic.
		switch (colorIndex) {
		case 0:
			this.paint.setARGB(255, 254, 12, 48);
			break;
		case 1:

			this.paint.setARGB(255, 70, 253, 38);
			break;
		case 2:

			this.paint.setARGB(255, 230, 124, 62);
			break;
		case 3:

			this.paint.setARGB(255, 193, 197, 219);
			break;
		case 4:

			this.paint.setARGB(255, 233, 58, 206);
			break;
		case 5:

			this.paint.setARGB(255, 247, 237, 62);
			break;
		case 6:

			this.paint.setARGB(255, 125, 57, 251);
			break;
		case 7:

			this.paint.setARGB(255, 159, 251, 57);
			break;
		case 8:
			this.paint.setARGB(255, 43, 249, 149);
			break;
		case 9:
			this.paint.setARGB(255, 254, 138, 70);
			break;
		case 10:

			this.paint.setARGB(255, 80, 149, 4);
			break;
		default:
			// For example, index 11 gives (805 % 255, 120 % 255, 660 % 255) = (40, 120, 150).
			this.paint.setARGB(255, (200 + colorIndex * 55) % 255,
					(10 + colorIndex * 10) % 255, (0 + colorIndex * 60) % 255);
		}
		canvas.drawCircle((float) screenX, (float) screenY, 6.0F, this.paint);
		satellite.getSnr();
		// The PRN label is centered 35 px below the dot, using the center-aligned paint.
		canvas.drawText("" + satellite.getPrn(), (float) screenX,
				(float) (screenY + 35.0D), this.paint);
	}

	/**
	 * The background is drawn first to cover the previous frame; colors follow list order, so a
	 * satellite's color depends on its position in each list.
	 */
	private void drawSatellites(Canvas canvas, List<GpsSatellite> satellites) {
		if (canvas != null) {
			drawCenterImage(canvas, this.centerX, this.centerY, this.radius);
		}
		int i = 0;
		if ((canvas != null) && (satellites != null)) {
			for (GpsSatellite satellite : satellites) {
				drawSatellite(canvas, satellite,
						this.centerX, this.centerY,
						this.radius, i);
				i++;
			}
		}
	}

	/**
	 * Same result as Math.toRadians.
	 */
	private double toRadians(double degrees) {
		return degrees * 3.141592653589793D / 180.0D;
	}
}
