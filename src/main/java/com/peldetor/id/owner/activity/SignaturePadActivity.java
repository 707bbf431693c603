/*
 * Lets the owner draw a signature and keeps it as a PNG in the app's root folder. onCreate loads
 * any existing file into the pad's saved bitmap. PadView draws that bitmap first and then the path
 * built from touch events over it. Clearing drops both from memory only. Saving deletes the file
 * when the pad is empty, or otherwise renders the whole view into a bitmap and writes that.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peldetor.id.owner.Config;
import com.peldetor.id.owner.R;
import com.gentatekno.myutils.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen where the owner draws a signature with the finger. SIMPAN keeps it as signature.png in the
 * app folder (saving an empty pad removes that file), HAPUS clears the pad.
 */
public class SignaturePadActivity extends AppCompatActivity {

    /**
     * Fixed location in the app root directory: read once in onCreate, then overwritten or deleted
     * by SIMPAN.
     */
    File signatureFile;
    PadView padView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sika_act_signature_pad_activity);
        setTitle("Tanda Tangan");

        File dir = new AppDir(this, Config.APP_DIR).rootDir();
        // Creates the folder if it is missing, so the later FileOutputStream has a parent
        // directory to write into.
        dir.mkdirs();
        signatureFile = new File(dir, "signature.png");

        padView = (PadView) findViewById(R.id.signaturePad);
        // An existing signature becomes the pad's background bitmap, so new strokes are added on
        // top of it rather than starting from blank.
        if (signatureFile.exists()) {
            padView.saved = BitmapFactory.decodeFile(signatureFile.getAbsolutePath());
        }

        findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only empties the pad in memory; the file is removed only if SIMPAN is
                // then pressed on the empty pad.
                padView.saved = null;
                padView.path.reset();
                padView.invalidate();
            }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pad counts as empty only when no bitmap was loaded and no stroke was drawn.
                if (padView.saved == null && padView.path.isEmpty()) {
                    signatureFile.delete();
                    Toast.makeText(SignaturePadActivity.this, "Tanda tangan dihapus", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The image has the view's current on-screen size, and draw runs onDraw, so it
                // holds the loaded bitmap plus the new strokes.
                Bitmap bitmap = Bitmap.createBitmap(padView.getWidth(), padView.getHeight(), Bitmap.Config.ARGB_8888);
                padView.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(signatureFile)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    Toast.makeText(SignaturePadActivity.this, "Tanda tangan berhasil disimpan", Toast.LENGTH_LONG).show();
                    // The screen closes only after a successful write; on an IOException it stays
                    // open so the user can try again.
                    finish();
                } catch (IOException e) {
                    Toast.makeText(SignaturePadActivity.this, "Tanda tangan gagal disimpan", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** The drawing surface: the saved signature, if any, with the finger strokes over it. */
    public static class PadView extends View {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap saved;

        public PadView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Four density-independent pixels, e.g. 12 px wide on a screen with density 3.
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawn unscaled at the top-left corner, at the size it was saved with.
            if (saved != null) canvas.drawBitmap(saved, 0, 0, null);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new subpath at the finger, and MOVE extends it with a straight
            // segment. Other actions add nothing but still redraw. Returning true claims the
            // gesture so the following MOVE events arrive.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }
    }
}
