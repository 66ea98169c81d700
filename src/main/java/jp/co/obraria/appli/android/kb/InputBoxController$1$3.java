package jp.co.obraria.appli.android.kb;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the box shows the caret again, after the container listener hid it.
 */
class InputBoxController$1$3 implements View.OnTouchListener {
    final InputBoxController$1 owner;

    InputBoxController$1$3(InputBoxController$1 inputboxcontroller$1) {
        owner = inputboxcontroller$1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        owner.controller.inputBox.setCursorVisible(true);
        // False lets the EditText handle the touch itself, including focus and the keyboard.
        return false;
    }
}
