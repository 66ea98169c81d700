package jp.co.obraria.appli.android.kb;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * テキストサイズを自動的に調整するリサイズ可能なテキストビュートレート.
 */
public class VideoPlayerActivity$ResizeTextView extends TextView {

	final VideoPlayerActivity activity;
	/**
	 * コンストラクター<br>
	 *
	 * @param context
	 */
	public VideoPlayerActivity$ResizeTextView(final VideoPlayerActivity videoplayeractivity, final Context context) {
		super(context);
		activity = videoplayeractivity;
	}

	/**
	 * コンストラクター<br>
	 *
	 * @param context
	 * @param attrs
	 */
	public VideoPlayerActivity$ResizeTextView(final VideoPlayerActivity videoplayeractivity, final Context context, final AttributeSet attrs) {
		super(context, attrs);
		activity = videoplayeractivity;
	}

	/*
	 * (非 Javadoc)<br>
	 *
	 * @see android.widget.TextView#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		final int height = getHeight();
		final int width = getWidth();

		float textSize = getTextSize();
		Paint paint = new Paint();

		paint.setTextSize(textSize);

		FontMetrics fm = paint.getFontMetrics();
		// The height runs from the font's top to its descent, so it covers the full ascent of the
		// tallest glyphs.
		float textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
		float textWidth = paint.measureText(getText().toString());
		// Non-short-circuit OR, so both sides are always evaluated. The loop shrinks the size one
		// pixel at a time until the text fits both width and height.
		while ((width < textWidth) | (height < textHeight)) {
			// Never goes below 10 px. Text may overflow at that size.
			if (10 >= textSize) {
				textSize = 10;
				break;
			}

			textSize--;
			paint.setTextSize(textSize);
			fm = paint.getFontMetrics();
			textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
			textWidth = paint.measureText(getText().toString());
		}

		// The size is applied in pixels to match getTextSize(). Setting it may request another
		// layout, and this method runs again.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

	}

}
