package jp.co.obraria.appli.android.kb;

class InputBoxController$2 implements Runnable {
    final InputBoxController controller;

    InputBoxController$2(InputBoxController inputboxcontroller) {
        controller = inputboxcontroller;
    }

    @Override
    public void run() {
        // Guards only against no box ever having been opened.
        if (controller.container != null) {
			controller.container.removeView(controller.inputBox);
		}
    }
}
