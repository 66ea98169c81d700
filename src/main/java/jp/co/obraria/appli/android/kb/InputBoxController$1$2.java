package jp.co.obraria.appli.android.kb;

import android.graphics.Color;
import android.view.View;

/**
 * Hides the hint while an empty box has focus and puts back the saved hint colors when focus
 * leaves.
 */
class InputBoxController$1$2 implements View.OnFocusChangeListener {
    final InputBoxController$1 owner;

    InputBoxController$1$2(InputBoxController$1 inputboxcontroller$1) {
        owner = inputboxcontroller$1;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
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
