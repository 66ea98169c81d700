package jp.co.obraria.appli.android.kb;

class InputBoxController$6 implements Runnable {
    final InputBoxController controller;
    final boolean enabled;

    InputBoxController$6(InputBoxController inputboxcontroller, boolean flag) {
        controller = inputboxcontroller;
        enabled = flag;
    }

    @Override
    public void run() {
        if (enabled) {
			controller.inputBox.setFocusableInTouchMode(true);
			controller.inputBox.setFocusable(true);
		} else {
			// Disabling turns off only focusable; setFocusable(false) also clears focusable in
			// touch mode, so enabling sets both back on.
			controller.inputBox.setFocusable(false);
		}
    }
}
