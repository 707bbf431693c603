/*
 * Checks that drawing on the signature pad and saving writes a non-empty signature.png under the
 * app directory and closes the screen, and that clearing a fresh pad and saving deletes that same
 * file. Touches go straight to the pad view, and the buttons are clicked as a user would.
 */
package com.peldetor.id.owner.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.gentatekno.myutils.AppDir;
import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.Config;
import com.peldetor.id.owner.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class SignaturePadActivityTest extends AppTest {

    /**
     * Builds a single MotionEvent with equal down and event times and no meta state, and
     * dispatches it to the view directly, so no window or input pipeline is involved.
     */
    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aDrawnSignatureIsKeptAsPngAndAClearedPadRemovesIt() {
        // The same path is used for both halves, so the second half checks the deletion of exactly
        // the file the first half wrote.
        File file = new File(new AppDir(activity, Config.APP_DIR).rootDir(), "signature.png");
        SignaturePadActivity pad = Robolectric.buildActivity(SignaturePadActivity.class).setup().get();
        View view = pad.findViewById(R.id.signaturePad);
        // A down, move and up sequence from (10,10) to (60,40) gives the pad at least one stroke,
        // which is what makes the later save write bytes.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 40);
        touch(view, MotionEvent.ACTION_UP, 60, 40);
        pad.findViewById(R.id.buttonSave).performClick();
        assertTrue(file.length() > 0);
        assertTrue(pad.isFinishing());

        // A new activity instance starts with an empty pad; clear followed by save must remove the
        // earlier file rather than write an empty one.
        pad = Robolectric.buildActivity(SignaturePadActivity.class).setup().get();
        pad.findViewById(R.id.buttonClear).performClick();
        pad.findViewById(R.id.buttonSave).performClick();
        assertFalse(file.exists());
    }
}
