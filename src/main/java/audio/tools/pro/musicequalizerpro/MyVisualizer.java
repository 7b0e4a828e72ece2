/*
 * Custom view that draws 24 columns of stacked solid tiles from the latest FFT capture.
 * updateVisualizerWithFft stores the byte array and asks for a redraw. draw turns each column's
 * byte pair into a decibel value, scales it, and stacks that column's tiles upward from the bottom
 * edge. onSizeChanged works out the tile size and spacing and builds one tile bitmap per column;
 * until it runs, the column count is 0 and draw paints nothing.
 */
package audio.tools.pro.musicequalizerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MyVisualizer extends View {
	private final String color = "#cb5959";
	Paint mForePaint = new Paint();
	private Paint mPaint;
	private byte[] mBytes;
	private float[] mPoints;
	int no_of_colomuns;
	int[] magnitudePoints;
	Bitmap mBmpArray[];
	int[] max = new int[34];
	int wTilesize;
	int[] temp = new int[32];
	int hTilesize;
	private int images_drawn_starting_point;
	private float changeFromLeft;
	private float changeFromTop;
	private final int IMAGES_LENTH = 19;

	public MyVisualizer(Context context) {
		super(context);
		init();
	}

	public MyVisualizer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyVisualizer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Drawing starts from the bottom edge of the view and moves up.
		images_drawn_starting_point = h;
		// Columns are spaced tile width plus 3 apart and rows tile height plus 2.5 apart, which draw()
		// rounds to plus 3 above the lowest row, so that 24 columns and 19 rows fit in the view.
		// Example: h=398 gives 18-pixel tiles, the top one at y=0.
		wTilesize = (w / 24) - 3;
		hTilesize = (h - 56) / IMAGES_LENTH;
		no_of_colomuns = 24;
		magnitudePoints = new int[no_of_colomuns];
		changeFromLeft = wTilesize + 3;
		changeFromTop = hTilesize + 2.5f;

		// Builds one bitmap per column, all in the same color; they are rebuilt on every size
		// change.
		for (int j = 0; j < 24; j++) {
			loadTile(j, color);
		}
	}

	public void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(5f);
		mBmpArray = new Bitmap[24];
		// A zero-filled buffer gives draw data before the first FFT capture arrives.
		mBytes = new byte[100];
		for (int i = 0; i < 100; i++) {
			mBytes[i] = 0;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mBytes != null) {
			if (mPoints == null || mPoints.length < mBytes.length * 4) {
				mPoints = new float[mBytes.length * 4];
			}
			int i;
			for (i = 0; i < no_of_colomuns; i++) {
				// Reads bytes 2i and 2i + 1 as a real and imaginary pair and takes 10·log10 of
				// their squared magnitude.
				byte rfk = mBytes[(2 * i)];
				byte ifk = mBytes[(2 * i) + 1];
				int dbValue = (int) (10 * Math.log10((rfk * rfk) + (ifk * ifk)));
				double magnitude = Math.round(dbValue * 8);
				try {
					magnitudePoints[i] = (int) magnitude;
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			int left = 0;
			int top;
			try {
				for (i = 0; i < no_of_colomuns; i++) {
					top = images_drawn_starting_point - (int) changeFromTop;
					// The tile count falls as the magnitude rises. For example, bytes 10 and 0
					// give 100, which is 20 dB, scaled to 160; 160 / 19 is 8, so 19 - 8 = 11
					// tiles.
					int cnt = IMAGES_LENTH - (magnitudePoints[i] / 19);
					for (int j = 0; j < cnt; j++) {
						canvas.drawBitmap(mBmpArray[i % 24], left, top, mPaint);
						// Each further tile is placed one row spacing higher.
						top = (int) (top - changeFromTop);
					}
					left = (int) (left + changeFromLeft);
				}
			} catch (Exception e) {
				e.getMessage();
			}

		}
	}

	public void loadTile(int key, String color) {
		try {

			// createBitmap throws when a tile dimension is not positive, for example in a view
			// narrower than 96 px. The exception is caught, and that column's slot stays null.
			Bitmap bitmap = Bitmap.createBitmap(wTilesize, hTilesize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			Paint p = new Paint();
			p.setColor(Color.parseColor(color));
			canvas.drawRect(new Rect(0, 0, wTilesize, hTilesize), p);

			mBmpArray[key] = bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateVisualizerWithFft(byte[] fft) {
		// Keeps a reference to the captured array and schedules a redraw; draw reads whatever
		// array is current at that time.
		mBytes = fft;
		invalidate();
	}
}
