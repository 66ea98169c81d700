/*
 * Opens an input box through InputBoxController, using the engine's rectangle on a 1080x1920
 * screen, then checks the layout, gravity, font size, text handling and focus behaviour of the
 * EditText it adds. Each change goes through the controller together with the activity, and idle
 * runs the posted work before the box is examined.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;

public class InputBoxControllerTest extends AppTestBase {
    private final InputBoxController controller = new InputBoxController();

    private EditText open(final boolean multiLine, final int gravityMode) {
        // The rectangle is left 100, top 300, right 500, bottom 200, with font size 10 and the
        // given gravity mode; the box is read back after idle.
        controller.openEditText("name", new Rect(100, 300, 500, 200), Color.RED, 10, gravityMode, multiLine, 1080, 1920, activity);
        idle();
        return controller.getInputBox();
    }

    @Test
    public void singleLineBoxIsPlacedCentredAndEdited() {
        final EditText box = open(false, 1);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        // Width 400 is 500 - 100 and height 100 is 300 - 200; the left margin is the rectangle's
        // left 100, and the top margin 1720 is 1920 - 200.
        assertEquals("400 100 100 1720 0 190", lp.width + " " + lp.height + " " + lp.leftMargin + " " + lp.topMargin
                + " " + lp.rightMargin + " " + lp.bottomMargin);
        assertEquals(Gravity.BOTTOM, lp.gravity);
        // The box's container is attached to the activity's content view.
        assertSame(activity.findViewById(android.R.id.content), controller.container.getParent());
        assertEquals(1, box.getMaxLines());
        assertEquals(Gravity.CENTER, box.getGravity() & Gravity.CENTER);

        controller.setInputString("Kuroko", activity);
        controller.setFontColor(Color.BLUE, activity);
        // Hiding makes the box INVISIBLE rather than GONE, and disabling it makes it unfocusable.
        controller.setTextInputHidden(true, activity);
        controller.setTextInputIsEnable(false, activity);
        idle();
        assertEquals("Kuroko", controller.getInputString());
        assertEquals(Color.BLUE, box.getCurrentTextColor());
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertFalse(box.isFocusable());

        controller.setTextInputHidden(false, activity);
        // Enabling the box again restores focus in touch mode, and removeEditText takes the box
        // out of the view tree.
        controller.setTextInputIsEnable(true, activity);
        idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.isFocusableInTouchMode());
        controller.removeEditText(activity);
        idle();
        assertNull(box.getParent());
    }

    @Test
    public void multiLineBoxSitsAtTheBottomMarginAndFontScales() {
        final EditText box = open(true, 0);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        // A multi-line box keeps the left margin of 100 and uses the rectangle's bottom, 200, as
        // its bottom margin, with no top margin.
        assertEquals("100 0 0 200", lp.leftMargin + " " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin);
        assertEquals(Gravity.TOP | Gravity.LEFT, box.getGravity() & (Gravity.TOP | Gravity.LEFT));
        final android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The expected size is the screen diagonal in inches times the font size 10 times the
        // density, divided by 4 and cut to a whole number.
        final double diagonal = Math.hypot(dm.heightPixels / dm.xdpi, dm.widthPixels / dm.ydpi);
        assertEquals((int) (diagonal * 10 * dm.density / 4), (int) box.getTextSize());
    }

    @Test
    public void gravityModesTurnSingleAndMultiLineBoxesLeftCentreOrRight() {
        // Gravity mode 0 gives left, 1 gives centre and 2 gives right; multi-line boxes are also
        // pinned to the top.
        assertEquals(Gravity.LEFT, open(false, 0).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.CENTER_HORIZONTAL, open(false, 1).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, open(false, 2).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, open(true, 1).getGravity());
        assertEquals(Gravity.TOP | Gravity.RIGHT, open(true, 2).getGravity());
    }

    @Test
    public void singleLineBoxDropsTypedNewlinesAndMultiLineKeepsThem() {
        final EditText single = open(false, 0);
        single.setText("ab");
        single.setSelection(2);
        // A newline typed into a single-line box is dropped at once, and a newline inside a string
        // set through the controller is removed too.
        single.getText().insert(2, "\n");
        assertEquals("ab", single.getText().toString());
        controller.setInputString("1行目\n2行目", activity);
        idle();
        assertFalse(controller.getInputString().contains("\n"));

        final EditText multi = open(true, 0);
        multi.setText("ab");
        multi.setSelection(2);
        multi.getText().insert(2, "\n");
        assertEquals("ab\n", multi.getText().toString());
    }

    @Test
    public void hintIsHiddenWhileAnEmptyBoxHasFocus() {
        final EditText box = open(false, 0);
        final int hint = box.getCurrentHintTextColor();
        // The focus listener is called directly: while the empty box has focus the hint turns
        // transparent, and when focus is lost the earlier hint colour returns.
        box.getOnFocusChangeListener().onFocusChange(box, true);
        assertEquals(Color.TRANSPARENT, box.getCurrentHintTextColor());
        box.getOnFocusChangeListener().onFocusChange(box, false);
        assertEquals(hint, box.getCurrentHintTextColor());
    }
}
