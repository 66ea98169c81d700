/*
 * A RelativeLayout subclass that also declares Serializable. Its three constructors only pass
 * their arguments on to the matching RelativeLayout constructors and add no behaviour of their
 * own.
 */
package jp.co.obraria.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.Serializable;

public class CustomRelativeLayout extends RelativeLayout implements Serializable {
    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public CustomRelativeLayout(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
    }
}
