package jp.co.obraria.appli.android.kb;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Touching the overlay outside the box closes the keyboard and hides the caret.
 */
class InputBoxController$1$1 implements View.OnTouchListener {
    final InputBoxController$1 owner;

    InputBoxController$1$1(InputBoxController$1 inputboxcontroller$1) {
        owner = inputboxcontroller$1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(owner.controller.inputBox.getWindowToken(), 0);
		owner.controller.inputBox.setCursorVisible(false);
        // Returning false leaves the event unconsumed.
        return false;
    }
}
