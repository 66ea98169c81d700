/*
 * Places a transparent EditText over an AppActivity at a given rectangle and lets callers change
 * its text, colour, visibility and focusability. Each public method wraps its work in a small
 * Runnable posted with runOnUiThread, so callers can be on any thread while the views are touched
 * only on the UI thread. OpenTask builds a full-size FrameLayout overlay holding the box and
 * stores both in the controller. The other tasks read those fields, so openEditText must have run
 * first, or they meet a null inputBox. The listeners that OpenTask creates keep a reference to it
 * to reach the controller, the activity and the line mode.
 */
package jp.co.obraria.appli.android.kb;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.charset.Charset;

public class InputBoxController {
	boolean multiLine = true;
	
	EditText inputBox;
	FrameLayout container;
	
	/**
	 * Default hint colours, saved as soon as the box is built and restored by the focus listener
	 * when focus leaves an empty box.
	 */
	ColorStateList hintColor;
	
	public EditText getInputBox() {
		return inputBox;
	}
	
	/**
	 * Encodes the text with the platform default charset and decodes it as UTF-8, which gives back
	 * the same string because Android's default charset is UTF-8.
	 */
	public String getInputString() {
		byte[] bytes = inputBox.getText().toString().getBytes();
		return new String(bytes, Charset.forName("UTF-8"));
	}
	
	/**
	 * Only queues the work, so the box exists once the UI thread has run OpenTask, not when this
	 * method returns.
	 */
	public void openEditText(final String hint, final Rect rect, final int fontColor, final int fontSize, final int gravityMode, final boolean multiLines, final int width, final int screenHeight, final AppActivity activity) {
		activity.runOnUiThread(new OpenTask(this, activity, rect, multiLines, screenHeight, hint, fontColor, fontSize, gravityMode, width));
	}
	
	public void removeEditText(final AppActivity activity) {
		activity.runOnUiThread(new RemoveTask(this));
	}
	
	public void setFontColor(final int color, final AppActivity activity) {
		activity.runOnUiThread(new SetFontColorTask(this, color));
	}
	
	public void setInputString(final String text, final AppActivity activity) {
		activity.runOnUiThread(new SetInputStringTask(this, text));
	}
	
	public void setTextInputHidden(final boolean hidden, final AppActivity activity) {
		activity.runOnUiThread(new SetHiddenTask(this, hidden));
	}
	
	public void setTextInputIsEnable(final boolean enable, final AppActivity activity) {
		activity.runOnUiThread(new SetEnabledTask(this, enable));
	}

	static class OpenTask implements Runnable {
		final InputBoxController controller;
		final AppActivity activity;
		final Rect rect;
		final boolean multiLine;
		final int screenHeight;
		final String hint;
		final int fontColor;
		final int fontSize;
		final int gravityMode;
		final int width;

		OpenTask(InputBoxController controller, AppActivity activity, Rect rect, boolean multiLine, int screenHeight, String hint, int fontColor, int fontSize, int gravityMode, int width) {
			this.controller = controller;
			this.activity = activity;
			this.rect = rect;
			this.multiLine = multiLine;
			this.screenHeight = screenHeight;
			this.hint = hint;
			this.fontColor = fontColor;
			this.fontSize = fontSize;
			this.gravityMode = gravityMode;
			this.width = width;
		}

		@Override
		public void run() {
			controller.container = new FrameLayout(activity);
			controller.container.setOnTouchListener(new OutsideTouchListener(this));
			// The rect's y axis grows upward, so the height is top minus bottom and top must be
			// greater than bottom. For example, left 100, right 500, top 300 and bottom 200 give a
			// box of 400 by 100.
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(rect.right - rect.left, rect.top - rect.bottom);
			// With bottom gravity, a rect.bottom of 200 puts the box's lower edge 200 px above the
			// overlay's bottom, or 190 px in single-line mode.
			if (multiLine) {
				layoutparams.setMargins(rect.left, 0, 0, rect.bottom);
			} else {
				layoutparams.setMargins(rect.left, screenHeight - rect.bottom, 0, rect.bottom - 10);
			}
			// The margins are measured from the bottom of the overlay.
			layoutparams.gravity = Gravity.BOTTOM;
			controller.inputBox = new EditText(activity);
			controller.inputBox.setLayoutParams(layoutparams);
			controller.inputBox.setWidth(rect.right - rect.left);
			controller.inputBox.setHeight(rect.top - rect.bottom);
			controller.inputBox.setHint(hint);
			controller.hintColor = controller.inputBox.getHintTextColors();
			controller.inputBox.setBackgroundColor(Color.TRANSPARENT);
			controller.inputBox.setTextColor(fontColor);
			// Scale the font size by the screen diagonal
			DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
			// The diagonal in inches, with height divided by ydpi and width by xdpi. For example,
			// 1920/480 and 1080/480 give about 4.59.
			double diagonal = Math.pow(Math.pow(displaymetrics.heightPixels / displaymetrics.ydpi, 2D) + Math.pow(displaymetrics.widthPixels / displaymetrics.xdpi, 2D), 0.5D);
			// Scales the size by density and by the diagonal over 4 inches. With density 3,
			// fontSize 14 and the 4.59 diagonal, 4.59 * 42 / 4 = 48.2, which truncates to 48 px.
			int textSize = (int)(diagonal * (fontSize * displaymetrics.density) / 4D);
			// In pixels, so the value is not scaled again.
			controller.inputBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Single-line mode replaces TOP with CENTER.
			controller.inputBox.setGravity(Gravity.TOP);
			if (multiLine == false) {
				controller.inputBox.setMaxLines(1);
				controller.inputBox.setSingleLine(true);
				controller.inputBox.setGravity(Gravity.CENTER);
			}
			// 0 ORs LEFT, 1 CENTER and 2 RIGHT into the vertical part of the gravity, dropping the START
			// that TextView adds to TOP. Any other value keeps the earlier gravity.
			int vertical = controller.inputBox.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			switch (gravityMode) {
				case 0:
					controller.inputBox.setGravity(Gravity.LEFT | vertical);
					break;

				case 1:
					controller.inputBox.setGravity(Gravity.CENTER | vertical);
					break;

				case 2:
					controller.inputBox.setGravity(Gravity.RIGHT | vertical);
					break;
			}
			// The listeners get this task rather than the controller, so the newline filter sees
			// the multiLine value passed to this particular open call.
			controller.inputBox.setOnFocusChangeListener(new HintFocusListener(this));
			controller.inputBox.setOnTouchListener(new BoxTouchListener(this));
			controller.inputBox.addTextChangedListener(new NewlineFilter(this));
			// Stops a long press from starting the EditText's text selection.
			controller.inputBox.setLongClickable(false);
			controller.container.addView(controller.inputBox);
			layoutparams = new FrameLayout.LayoutParams(width, screenHeight);
			// Added on top of the activity's existing content and sized width by screenHeight, so
			// touches outside the box land on the overlay's listener.
			activity.addContentView(controller.container, layoutparams);
		}
	}

	static class OutsideTouchListener implements View.OnTouchListener {
		final OpenTask owner;

		OutsideTouchListener(OpenTask owner) {
			this.owner = owner;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Runs for touches that reach the overlay, hiding the soft keyboard and the caret. It
			// returns false, leaving the event unconsumed.
			InputMethodManager imm = (InputMethodManager) owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(owner.controller.inputBox.getWindowToken(), 0);
			owner.controller.inputBox.setCursorVisible(false);
			return false;
		}
	}

	static class HintFocusListener implements View.OnFocusChangeListener {
		final OpenTask owner;

		HintFocusListener(OpenTask owner) {
			this.owner = owner;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Hides the hint while an empty box has focus and brings back the saved colours when
			// it loses focus. A box that already holds text is left alone in both cases.
			if (hasFocus == false) {
				if (owner.controller.inputBox.getText().toString().length() == 0) {
					owner.controller.inputBox.setHintTextColor(owner.controller.hintColor);
				}
			} else {
				if (owner.controller.inputBox.getText().toString().length() == 0) {
					owner.controller.inputBox.setHintTextColor(Color.TRANSPARENT);
				}
			}
		}
	}

	static class BoxTouchListener implements View.OnTouchListener {
		final OpenTask owner;

		BoxTouchListener(OpenTask owner) {
			this.owner = owner;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Shows the caret again after the overlay listener hid it. It returns false so the
			// EditText still handles the touch itself.
			owner.controller.inputBox.setCursorVisible(true);
			return false;
		}
	}

	static class NewlineFilter implements TextWatcher {
		final OpenTask owner;

		NewlineFilter(OpenTask owner) {
			this.owner = owner;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// Reads the box's own single-line setting, given to openEditText.
			if (owner.multiLine == false) {
				// The whole inserted range goes, not only the newline: pasting "a\nb" at position
				// 3 has count 3, so all three characters are removed. The delete re-enters this
				// method with count 0, and once the newline is gone nothing more is removed.
				if (text.toString().contains("\n")) {
					// Deletes the count characters just inserted at start, wherever the caret is.
					((Editable)text).delete(start, start + count);
				}
			}
		}
	}

	static class RemoveTask implements Runnable {
		final InputBoxController controller;

		RemoveTask(InputBoxController controller) {
			this.controller = controller;
		}

		@Override
		public void run() {
			// Does nothing if openEditText never ran. Otherwise it only detaches the box: the
			// overlay stays in the activity's content, and both controller fields keep their
			// references.
			if (controller.container != null) {
				controller.container.removeView(controller.inputBox);
			}
		}
	}

	static class SetInputStringTask implements Runnable {
		final InputBoxController controller;
		final String text;

		SetInputStringTask(InputBoxController controller, String text) {
			this.controller = controller;
			this.text = text;
		}

		@Override
		public void run() {
			// EDITABLE keeps the text as an Editable, so the newline filter's cast and delete work
			// on it. In single-line mode, a text containing a newline is removed whole, because
			// the filter deletes the full inserted range.
			controller.inputBox.setText(text, TextView.BufferType.EDITABLE);
		}
	}

	static class SetFontColorTask implements Runnable {
		final InputBoxController controller;
		final int color;

		SetFontColorTask(InputBoxController controller, int color) {
			this.controller = controller;
			this.color = color;
		}

		@Override
		public void run() {
			controller.inputBox.setTextColor(color);
		}
	}

	static class SetHiddenTask implements Runnable {
		final InputBoxController controller;
		final boolean hidden;

		SetHiddenTask(InputBoxController controller, boolean hidden) {
			this.controller = controller;
			this.hidden = hidden;
		}

		@Override
		public void run() {
			if (hidden) {
				// INVISIBLE keeps the box's space in the overlay, where GONE would not.
				controller.inputBox.setVisibility(View.INVISIBLE);
			} else {
				controller.inputBox.setVisibility(View.VISIBLE);
			}
		}
	}

	static class SetEnabledTask implements Runnable {
		final InputBoxController controller;
		final boolean enabled;

		SetEnabledTask(InputBoxController controller, boolean enabled) {
			this.controller = controller;
			this.enabled = enabled;
		}

		@Override
		public void run() {
			// Enabling sets both flags. Disabling clears only focusable, which in View also clears
			// focusable-in-touch-mode.
			if (enabled) {
				controller.inputBox.setFocusableInTouchMode(true);
				controller.inputBox.setFocusable(true);
			} else {
				controller.inputBox.setFocusable(false);
			}
		}
	}
}
