package jp.co.obraria.appli.android.kb;

import android.view.View;

class InputBoxController$5 implements Runnable {
    final InputBoxController controller;
    final boolean hidden;

    InputBoxController$5(InputBoxController inputboxcontroller, boolean flag) {
        controller = inputboxcontroller;
        hidden = flag;
    }

    @Override
    public void run() {
        if (hidden) {
			// INVISIBLE keeps the box's layout space and its text; it only stops drawing it.
			controller.inputBox.setVisibility(View.INVISIBLE);
		} else {
			controller.inputBox.setVisibility(View.VISIBLE);
		}
    }
}
