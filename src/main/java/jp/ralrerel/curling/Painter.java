package jp.ralrerel.curling;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * Draws in game pixels onto a Sprite back buffer and presents the buffer on a SurfaceHolder.
 * Game drawing happens in passes (lock to unlock); the touch thread waits while a pass is open.
 * Drawing for the surface lands inside the 240x240 play area only, except between beginUpdate
 * and endUpdate, where drawing outside it (soft keys, clock, margins) goes. A present covers the
 * play area, plus the margins around it when invalidate(2) asked for them. Without a holder, or
 * while lockCanvas returns null, nothing is presented.
 */
class Painter
{
	/** Side of the square play area, in game pixels. */
	private static final int PLAY_SIZE = 240;
	/** Area bits for invalidate: the play area and the margins around it. */
	static final int ALL_AREAS = 3;
	private static final int MARGINS = 2;

	private final Sprite buffer;
	private final Canvas canvas;
	private final SurfaceHolder holder;
	private final Paint paint = new Paint();
	private final Rect playArea = new Rect(0, 0, PLAY_SIZE, PLAY_SIZE);
	private volatile boolean locked;
	private volatile boolean updating;
	private int areas = ALL_AREAS;

	/**
	 * Draws off screen onto the sprite, unscaled.
	 */
	public Painter(Sprite target)
	{
		this(target, null, null);
	}

	/**
	 * @param buffer the back buffer, as large as the surface.
	 * @param activity the Activity showing the surface; not needed for drawing.
	 */
	public Painter(Sprite buffer, SurfaceHolder holder, Activity activity)
	{
		this.buffer = buffer;
		this.holder = holder;
		canvas = new Canvas(buffer.bitmap);
		setFontSize(12);
	}

	/**
	 * Places the game on the surface: game pixel (x, y) lands at origin + (offset + (x, y)) *
	 * scale.
	 */
	public void setLayout(int originX, int originY, int offsetX, int offsetY, float scale)
	{
		float left = originX + offsetX * scale;
		float top = originY + offsetY * scale;
		canvas.setMatrix(null);
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		playArea.set((int) left, (int) top, (int) Math.ceil(left + PLAY_SIZE * scale), (int) Math.ceil(top + PLAY_SIZE * scale));
	}

	/**
	 * Opens a drawing pass.
	 */
	public void lock()
	{
		locked = true;
	}

	/**
	 * Closes the pass and presents the buffer.
	 */
	public void unlock()
	{
		locked = false;
		flush();
	}

	/**
	 * @return whether a pass is open.
	 */
	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * Starts drawing outside a pass, anywhere on the surface.
	 */
	public void beginUpdate()
	{
		updating = true;
	}

	/**
	 * Presents the whole surface, or leaves that to the open pass's unlock.
	 */
	public void endUpdate()
	{
		updating = false;
		invalidate(ALL_AREAS);
		if (!locked)
		{
			flush();
		}
	}

	/**
	 * @return whether an update (beginUpdate) is being drawn.
	 */
	public boolean isDrawing()
	{
		return updating;
	}

	/**
	 * Adds areas to the next present: 1 the play area (always presented), 2 the margins.
	 */
	public synchronized void invalidate(int areas)
	{
		this.areas |= areas;
	}

	/**
	 * Presents the buffer now, leaving an open pass open.
	 */
	public synchronized void flush()
	{
		if (holder == null)
		{
			return;
		}
		Canvas screen = holder.lockCanvas((areas & MARGINS) != 0 ? null : new Rect(playArea));
		if (screen == null)
		{
			return;
		}
		screen.drawColor(Color.BLACK);
		screen.drawBitmap(buffer.bitmap, 0, 0, null);
		holder.unlockCanvasAndPost(screen);
		areas = 0;
	}

	/**
	 * Presents the whole buffer again, as on a surface made anew.
	 */
	public void restore()
	{
		invalidate(ALL_AREAS);
		flush();
	}

	/**
	 * Saves the canvas for one draw, clipped to the surface's play area unless an update is being
	 * drawn.
	 */
	private void begin()
	{
		canvas.save();
		if (holder != null && !updating)
		{
			canvas.clipRect(0, 0, PLAY_SIZE, PLAY_SIZE);
		}
	}

	public void drawImage(Sprite sprite, int x, int y)
	{
		begin();
		canvas.drawBitmap(sprite.bitmap, x, y, null);
		canvas.restore();
	}

	/**
	 * Draws the width x height region at (sx, sy) of the sprite with its top left at (dx, dy).
	 */
	public void drawImageRegion(Sprite sprite, int dx, int dy, int sx, int sy, int width, int height)
	{
		begin();
		canvas.clipRect(dx, dy, dx + width, dy + height);
		canvas.drawBitmap(sprite.bitmap, dx - sx, dy - sy, null);
		canvas.restore();
	}

	/**
	 * Same, drawn at percent of its size.
	 */
	public void drawImageRegion(Sprite sprite, int dx, int dy, int sx, int sy, int width, int height, int percent)
	{
		begin();
		canvas.translate(dx, dy);
		canvas.scale(percent / 100f, percent / 100f);
		drawImageRegion(sprite, 0, 0, sx, sy, width, height);
		canvas.restore();
	}

	/**
	 * @param color ARGB, as made by Color.rgb or Color.argb.
	 */
	public void setColor(int color)
	{
		paint.setColor(color);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		begin();
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.restore();
	}

	/**
	 * Outlines the rectangle from (x, y) to (x + width, y + height).
	 */
	public void drawRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.STROKE);
		begin();
		canvas.drawRect(x, y, x + width, y + height, paint);
		canvas.restore();
	}

	public void fillRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.FILL);
		begin();
		canvas.drawRect(x, y, x + width, y + height, paint);
		canvas.restore();
	}

	/**
	 * @param y the baseline.
	 */
	public void drawString(String text, int x, int y)
	{
		paint.setStyle(Paint.Style.FILL);
		begin();
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}

	public void setFontSize(int size)
	{
		paint.setTextSize(size);
	}

	public int getFontSize()
	{
		return (int) paint.getTextSize();
	}

	public int stringWidth(String text)
	{
		return (int) Math.ceil(paint.measureText(text));
	}

	/**
	 * @return ascent plus descent.
	 */
	public int getFontHeight()
	{
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		return metrics.descent - metrics.ascent;
	}

	/**
	 * @return how far the font reaches below the baseline.
	 */
	public int getFontDescent()
	{
		return paint.getFontMetricsInt().descent;
	}
}
