package jp.co.obraria.appli.android.kb;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Strips typed newlines when the box is in single-line mode.
 */
class InputBoxController$1$4 implements TextWatcher {
    final InputBoxController$1 owner;

    InputBoxController$1$4(InputBoxController$1 inputboxcontroller$1) {
        owner = inputboxcontroller$1;
    }

    @Override
    public void afterTextChanged(Editable editable) {
		
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
		
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
		// Reads the box's own single-line setting, given to openEditText.
		if (owner.multiLine == false) {
			if (charsequence.toString().contains("\n")) {
		         // Deletes the k characters just inserted at i, wherever the caret is.
		         ((Editable)charsequence).delete(i, i + k);
			}
		}
    }
}
