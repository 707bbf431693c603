/*
 * Edits the LAN printer's address and port. onCreate fills two fields from the preferences, and
 * the save button checks both values, writes them back and closes the screen. Nothing is saved
 * unless both checks pass; a failed check only shows a toast and leaves the screen open for
 * another try.
 */
package com.peldetor.id.owner.networkprinter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;

/**
 * Sets the LAN receipt printer: its IP address (or host name) and raw print port, kept in the preferences
 * networkPrinterAddress and networkPrinterPort (9100 when never set).
 */
public class NetworkPrinterSetActivity extends AppCompatActivity {

    Context mContext;
    AppPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.networkprinter_set_activity);
        mContext = this;
        appPreferences = new AppPreferences(mContext);

        // From API 35 the content view gets the system bar insets as top and bottom padding,
        // keeping its own left and right padding. This keeps the toolbar and the fields between
        // the status bar and the navigation bar.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
                int top = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
                return windowInsets;
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Printer LAN");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText edtAddress = (EditText) findViewById(R.id.edtAddress);
        edtAddress.setText(appPreferences.getString("networkPrinterAddress", ""));
        final EditText edtPort = (EditText) findViewById(R.id.edtPort);
        // The port is stored as an integer, so it is turned back into text for the field; 9100
        // shows when no port was ever saved.
        edtPort.setText(String.valueOf(appPreferences.getInteger("networkPrinterPort", 9100)));

        Button buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = edtAddress.getText().toString().trim();
                String port = edtPort.getText().toString().trim();
                if (!address.matches("[A-Za-z0-9.-]+")) {
                    Toast.makeText(mContext, "Alamat IP printer tidak valid", Toast.LENGTH_LONG).show();
                    return;
                }
                // The check for one to five digits runs first, so parseInt never sees text too
                // long for an int. After that, 0 and 70000 fail the range check and 9100 passes.
                if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
                    Toast.makeText(mContext, "Port printer tidak valid", Toast.LENGTH_LONG).show();
                    return;
                }
                // The trimmed values are the ones stored, so the toast shows exactly what was
                // saved.
                appPreferences.saveString("networkPrinterAddress", address);
                appPreferences.saveInteger("networkPrinterPort", Integer.parseInt(port));
                Toast.makeText(mContext, "Printer LAN diset ke " + address + ":" + port, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
