package jp.co.obraria.appli.android.kb;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.charset.Charset;

/**
 * Owns one EditText inside a FrameLayout overlay. Every change is posted to the UI thread through
 * the given activity.
 */
public class InputBoxController {
	boolean multiLine = true;
	
	EditText inputBox;
	FrameLayout container;
	
	ColorStateList hintColor;
	
	public EditText getInputBox() {
		return inputBox;
	}
	
	/**
	 * Encodes with the platform default charset and then decodes as UTF-8, which gives the same
	 * text only when the default is UTF-8. Throws if openEditText has not run yet.
	 */
	public String getInputString() {
		byte[] bytes = inputBox.getText().toString().getBytes();
		return new String(bytes, Charset.forName("UTF-8"));
	}
	
	/**
	 * Each call builds a new container and box and replaces the fields, without removing any
	 * earlier overlay.
	 */
	public void openEditText(final String hint, final Rect rect, final int fontColor, final int fontSize, final int gravityMode, final boolean multiLines, final int width, final int screenHeight, final AppActivity activity) {
		activity.runOnUiThread(new InputBoxController$1(this, activity, rect, multiLines, screenHeight, hint, fontColor, fontSize, gravityMode, width));
	}
	
	/**
	 * Removes only the box; the empty container stays attached to the activity.
	 */
	public void removeEditText(final AppActivity activity) {
		activity.runOnUiThread(new InputBoxController$2(this));
	}
	
	public void setFontColor(final int color, final AppActivity activity) {
		activity.runOnUiThread(new InputBoxController$4(this, color));
	}
	
	public void setInputString(final String text, final AppActivity activity) {
		activity.runOnUiThread(new InputBoxController$3(this, text));
	}
	
	public void setTextInputHidden(final boolean hidden, final AppActivity activity) {
		activity.runOnUiThread(new InputBoxController$5(this, hidden));
	}
	
	public void setTextInputIsEnable(final boolean enable, final AppActivity activity) {
		activity.runOnUiThread(new InputBoxController$6(this, enable));
	}
}
