package solredor.tracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import solredor.maplab.MainActivity;
import solredor.maplab.R;

import java.util.List;

/**
 * Controls a running recording: pause or resume it, then save, delete or cancel.
 */
public class GpxRecordDialog extends DialogFragment {
    /**
     * Static and set by newInstance, which must run before the dialog is shown.
     */
    static MainActivity ctx;
    List<String> list;

    public static GpxRecordDialog newInstance(MainActivity context) {
        ctx = context;
        GpxRecordDialog frag = new GpxRecordDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.file_save_dialog, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        Button pz = v.findViewById(R.id.btnPause);
        // The button shows the action a tap will perform.
        if (ctx.recording == MainActivity.RECORD_START) {
            pz.setText(R.string.record_pause);
        } else {
            pz.setText(R.string.record_run);
        }
        pz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pausing goes through recordManager, while resuming only sets the flag back.
                if ( ctx.recording == MainActivity.RECORD_START)
                    ctx.recordManager(MainActivity.RECORD_PAUSE);   //Pause
                else
                    ctx.recording = MainActivity.RECORD_START;    // let the recording continue
                // Dismissed so the button label never stays out of date.
                GpxRecordDialog.this.dismiss();
            }
        });

        builder.setView(v)
                // Add action buttons
                .setPositiveButton(getResources().getString(R.string.track_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All three buttons call saveRecord, which tells them apart by the button
                        // constant passed in: BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2,
                        // BUTTON_NEUTRAL -3.
                        ctx.saveRecord(which);
                    }
                })
                .setNeutralButton(getResources().getString(R.string.track_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ctx.saveRecord(id);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.track_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ctx.saveRecord(id);
                    }
                });
        return builder.create();
    }


}
