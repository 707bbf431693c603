// Stand-in for the camera/crop device of com.gentatekno.myexplorer (maker's library, not served): a headless
// fragment that asks the system for an image (ACTION_GET_CONTENT) and hands the chosen Uri on, uncropped.
package com.gentatekno.myexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.function.Consumer;

public class ImagePick extends Fragment {
    private Consumer<Uri> onUri;

    static void start(Context context, String tag, Consumer<Uri> onUri) {
        ImagePick pick = new ImagePick();
        pick.onUri = onUri;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(pick, tag).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Pilih gambar"), 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && onUri != null) {
            onUri.accept(data.getData());
        }
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
