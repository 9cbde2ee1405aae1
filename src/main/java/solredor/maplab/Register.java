/*
 * Reads the current licence state from the launching intent, shows it, and checks a typed key
 * against getKey for this device. It returns the state, possibly updated, when left by Back or the
 * home button. The state lives in isProfessional and proKey between onCreate, the button handler
 * and putResults; nothing is stored here.
 */
package solredor.maplab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The licence screen: shows the version, the device serial and the stored key, and takes a typed
 * key. It hands isProfessional and proKey back through setResult when the screen is left.
 */
public class Register extends Activity {

    /**
     * Starts from the caller's extras and becomes true only through a matching key.
     */
    boolean isProfessional;
    String proKey;

    /**
     * The device id: Build.SERIAL, or the ANDROID_ID where the serial is "unknown".
     */
    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public static String getSerial(Context context) {
        String serial = Build.SERIAL;
        // Compared with equals on the literal "unknown", so any other serial, even an empty one,
        // is returned as it is.
        if (serial.equals("unknown"))
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return serial;
    }

    /**
     * The key the maker issues for a serial. Its secret is not in this code, so no key is made:
     * this returns null, and no stored or typed key ever matches it.
     */
    public static String getKey(String serial) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Intent intent = getIntent();
        // Missing extras give false and null.
        isProfessional = intent.getBooleanExtra("isProfessional", false);
        proKey = intent.getStringExtra("proKey");

        ((TextView) findViewById(R.id.reg_version)).setText(intent.getStringExtra("verCode"));
        ((TextView) findViewById(R.id.reg_serial)).setText(getSerial(this));
        // The trial line is shown only when the caller says the trial is over.
        if (intent.getBooleanExtra("noTryError", false))
            findViewById(R.id.reg_trial_over).setVisibility(View.VISIBLE);

        final EditText keyEdit = (EditText) findViewById(R.id.reg_key);
        keyEdit.setText(proKey);

        Button regButton = (Button) findViewById(R.id.reg_button);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = keyEdit.getText().toString();
                // The expected key is worked out on each tap from the current device id.
                String key = getKey(getSerial(Register.this));
                // getKey gives null, so this never matches.
                if (key != null && key.equals(typed)) {
                    isProfessional = true;
                    // The only place where proKey changes after onCreate.
                    proKey = typed;
                } else {
                    Toast.makeText(Register.this, R.string.reg_wrong_key, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * proKey stays the one given unless a typed key matched; MainActivity lifts the restriction
     * on any changed proKey.
     */
    public void putResults() {
        // Called here only from onBackPressed, which the home button also goes through.
        Intent in = new Intent();
        in.putExtra("isProfessional", isProfessional);
        in.putExtra("proKey", proKey);
        setResult(RESULT_OK, in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Other menu items are not handled here.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity.
        putResults();
        super.onBackPressed();
    }
}
