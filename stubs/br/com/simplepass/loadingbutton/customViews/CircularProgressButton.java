// Stand-in for Loading Button Android (br.com.simplepass.loadingbutton), written for this project.
// A plain Button: while "animating" it shows "…" and is disabled.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {

    private CharSequence idleText;
    private boolean animating;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows that the button's work is running: text "…", disabled. */
    public void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        idleText = getText();
        // The real button morphs into a spinner; here only the text changes.
        setText("\u2026");
        setEnabled(false);
    }

    /** Back to the text it had before startAnimation(), enabled. */
    public void revertAnimation() {
        if (!animating) {
            return;
        }
        animating = false;
        setText(idleText);
        setEnabled(true);
    }

    /** Nothing runs in the background, so there is nothing to stop; forgets the kept text. */
    public void dispose() {
        animating = false;
        idleText = null;
    }
}
