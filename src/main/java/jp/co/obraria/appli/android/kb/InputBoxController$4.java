package jp.co.obraria.appli.android.kb;

class InputBoxController$4 implements Runnable {
    final InputBoxController controller;
    final int color;

    InputBoxController$4(InputBoxController inputboxcontroller, int i) {
        controller = inputboxcontroller;
        color = i;
    }

    @Override
    public void run() {
        // Needs the box from openEditText, or it throws.
        controller.inputBox.setTextColor(color);
    }
}
