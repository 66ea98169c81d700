package jp.co.obraria.appli.android.kb;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

class InputBoxController$1 implements Runnable {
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

    InputBoxController$1(InputBoxController inputboxcontroller, AppActivity appactivity, Rect rect, boolean multiLine, int screenHeight, String hint, int fontColor, int fontSize, int gravityMode, int width) {
        controller = inputboxcontroller;
        activity = appactivity;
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
        controller.container.setOnTouchListener(new InputBoxController$1$1(this));
        // The height is rect.top - rect.bottom, so rect is in y-up coordinates with top above
        // bottom. For example, top 300 and bottom 200 give a height of 100.
        android.widget.FrameLayout.LayoutParams layoutparams = new android.widget.FrameLayout.LayoutParams(rect.right - rect.left, rect.top - rect.bottom);
        if (multiLine) {
			layoutparams.setMargins(rect.left, 0, 0, rect.bottom);
		} else {
			// In single-line mode the top margin is screenHeight - rect.bottom and the bottom
			// margin is 10 px less than rect.bottom.
			layoutparams.setMargins(rect.left, screenHeight - rect.bottom, 0, rect.bottom - 10);
		}
        // 0x50 is Gravity.BOTTOM, so the margins are measured from the bottom of the overlay.
        layoutparams.gravity = 0x50;
        controller.inputBox = new EditText(activity);
        controller.inputBox.setLayoutParams(layoutparams);
        controller.inputBox.setWidth(rect.right - rect.left);
        controller.inputBox.setHeight(rect.top - rect.bottom);
        controller.inputBox.setHint(hint);
        // The default hint colors are saved before any change so the focus listener can restore
        // them.
        controller.hintColor = controller.inputBox.getHintTextColors();
        controller.inputBox.setBackgroundColor(0);
        controller.inputBox.setTextColor(fontColor);
        // Scale the font size by the screen diagonal
        android.util.DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        // The diagonal in inches, with height divided by ydpi and width by xdpi. For example,
        // 1920/480 and 1080/480 give about 4.59.
        double d = Math.pow(Math.pow(displaymetrics.heightPixels / displaymetrics.ydpi, 2D) + Math.pow(displaymetrics.widthPixels / displaymetrics.xdpi, 2D), 0.5D);
        // Scales the size by the diagonal and density and divides by 4. For example, fontSize 10,
        // density 3 and diagonal 4.59 give (int)34.4, which is 34 px.
        int i = (int)(d * (double)((float)fontSize * displaymetrics.density) / 4D);
        // Unit 0 is COMPLEX_UNIT_PX, so the value is not scaled again.
        controller.inputBox.setTextSize(0, i);
        // 0x30 is TOP; single-line mode replaces it with 0x11, CENTER.
        controller.inputBox.setGravity(0x30);
        if (multiLine == false) {
			controller.inputBox.setMaxLines(1);
			controller.inputBox.setSingleLine(true);
			controller.inputBox.setGravity(0x11);
		}
        // 0 ORs LEFT, 1 CENTER and 2 RIGHT into the vertical part of the gravity, dropping the START
        // that TextView adds to TOP. Any other value keeps the earlier gravity.
        int vertical = controller.inputBox.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        switch (gravityMode) {
            case 0:
                controller.inputBox.setGravity(3 | vertical);
                break;

            case 1:
                controller.inputBox.setGravity(0x11 | vertical);
                break;

            case 2:
                controller.inputBox.setGravity(5 | vertical);
                break;
        }
        controller.inputBox.setOnFocusChangeListener(new InputBoxController$1$2(this));
        controller.inputBox.setOnTouchListener(new InputBoxController$1$3(this));
        controller.inputBox.addTextChangedListener(new InputBoxController$1$4(this));
        controller.inputBox.setLongClickable(false);
        controller.container.addView(controller.inputBox);
        // The container spans the given width and the full screen height, so its touch listener
        // catches taps anywhere outside the box.
        layoutparams = new android.widget.FrameLayout.LayoutParams(width, screenHeight);
        activity.addContentView(controller.container, layoutparams);
    }
}
