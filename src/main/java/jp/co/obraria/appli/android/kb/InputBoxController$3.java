package jp.co.obraria.appli.android.kb;

import android.widget.TextView;

class InputBoxController$3 implements Runnable {
    final InputBoxController controller;
    final String text;

    InputBoxController$3(InputBoxController inputboxcontroller, String s) {
        controller = inputboxcontroller;
        text = s;
    }

    @Override
    public void run() {
        // Throws if openEditText has not built the box yet.
        controller.inputBox.setText(text, TextView.BufferType.EDITABLE);
    }
}
