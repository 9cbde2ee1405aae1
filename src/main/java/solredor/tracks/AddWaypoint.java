/*
 * Edits the waypoint marker that the activity holds in ctx.recMarker: its title, snippet and icon,
 * with optional speech input for either text field. newInstance must run first, because every
 * instance reads the activity through the static ctx. markerTag carries two values: the chosen
 * icon's row (clickPos) and the marker's index in ctx.recordMarkerList (listPosition). The Save
 * button first drops the marker's old list entry, if it had one. It then writes the fields into
 * the marker and hands it to ctx.setWaypoint. The Delete button drops the list entry and removes
 * the marker from the map, and Cancel changes nothing.
 */
package solredor.tracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import solredor.maplab.MainActivity;
import solredor.maplab.R;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class AddWaypoint extends DialogFragment {
    /**
     * Shared by all instances and set only in newInstance, so a later newInstance call changes the
     * activity seen by any dialog still open.
     */
    static MainActivity ctx;
    List<String> list;
    MarkerTag markerTag;
    /**
     * True when the marker already had a tag as the dialog opened. Save and Delete then treat
     * markerTag.listPosition as its current entry in recordMarkerList.
     */
    boolean isPlaced = false;
    View v;
    /**
     * Set to the field tapped last, so onResults writes the recognized text into the field that
     * started the session.
     */
    EditText speechField;
    /** The latest tap's recognizer; the next tap and the dialog's end release it. */
    SpeechRecognizer recognizer;
    /**
     * Stores the activity statically; the arguments Bundle stays empty.
     */
    public static AddWaypoint newInstance(MainActivity context) {
        ctx = context;
        AddWaypoint frag = new AddWaypoint();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
    RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onResults(Bundle results) {
            // Only the first hypothesis is used. An empty result list clears the field instead of
            // keeping its old text.
            String str = new String();
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data.size() > 0)
                str = data.get(0).toString();
            else
                str = "";
            speechField.setText(str);
            //keyboard gone
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Tapping the field brings up the soft keyboard, which is hidden once the spoken text
            // has been filled in.
            imm.hideSoftInputFromWindow(speechField.getWindowToken(), 0);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        v = inflater.inflate(R.layout.dialog_add_waypoint, null);
        final EditText wptName = v.findViewById(R.id.editWptName);
        // Both fields start from the marker's current values, so saving without edits keeps them.
        wptName.setText(ctx.recMarker.getTitle());
        wptName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no recognition service on the device, the tap starts nothing and the field
                // is left for typing.
                if (SpeechRecognizer.isRecognitionAvailable(ctx)) {
                    speechField = wptName;
                    Intent speach = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speach.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speach.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getApplication().getPackageName());
                    // The previous session is destroyed before a new one starts, so only one
                    // recognizer is active and an earlier session cannot overwrite the newly
                    // chosen field.
                    if (recognizer != null)
                        recognizer.destroy();
                    recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
                    recognizer.setRecognitionListener(listener);
                    recognizer.startListening(speach);
                }
            }
        });
        // Same speech flow as the name field, but the result goes into the snippet text.
        final EditText wptInfo = v.findViewById(R.id.editWptInfo);
        wptInfo.setText(ctx.recMarker.getSnippet());
        wptInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SpeechRecognizer.isRecognitionAvailable(ctx)) {
                    speechField = wptInfo;
                    Intent speach = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speach.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speach.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getApplication().getPackageName());
                    if (recognizer != null)
                        recognizer.destroy();
                    recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
                    recognizer.setRecognitionListener(listener);
                    recognizer.startListening(speach);
                }
            }
        });
        final ListView list = v.findViewById(R.id.icon_list);
        // titles and imgs are parallel: row i shows titles[i] with imgs[i], and clickPos later
        // indexes imgs to set the marker's icon.
        final String[] titles = {
                  getResources().getString(R.string.icon_info),
                  getResources().getString(R.string.icon_bike),
                  getResources().getString(R.string.icon_flag),
                  getResources().getString(R.string.icon_view),
                  getResources().getString(R.string.icon_camping),
                  getResources().getString(R.string.icon_question)
        };
        //Icons
        final int[] imgs = { R.drawable.an_info_point,
                R.drawable.cycling,
                R.drawable.flag,
                R.drawable.viewpoint,
                R.drawable.camping,
                R.drawable.question
        };
        final ListWptAdapter adapter = new ListWptAdapter(getActivity(), titles, imgs);
        list.setAdapter(adapter);
        list.setClickable(true);
        // For example, a marker tagged with clickPos 3 opens with row 3 checked and isPlaced true.
        // An untagged marker opens with row 0 checked and a fresh tag for imgs[0].
        markerTag = (MarkerTag) ctx.recMarker.getTag();
        if (markerTag != null) {
            adapter.clicked = markerTag.clickPos;
            isPlaced = true;
        } else {
            adapter.clicked = 0;
            markerTag = new MarkerTag(0, imgs[0]);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The return value is ignored. The call reaches the adapter's getItem, which calls
                // notifyDataSetChanged so the checkboxes redraw around the tapped row.
                list.getItemAtPosition(position);
                // A new tag is built on every tap, so the last tapped row decides the icon that is
                // saved. It keeps the marker's place in the list.
                int listPosition = markerTag.listPosition;
                markerTag = new MarkerTag(position, imgs[position]);
                markerTag.listPosition = listPosition;
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v)
               // Add action buttons
                .setTitle(getResources().getString(R.string.wpt_save))
                .setPositiveButton(getResources().getString(R.string.wpt_save), new DialogInterface.OnClickListener() {
                         @Override
                        public void onClick(DialogInterface dialog, int which) {
                             // The old entry is deleted before listPosition is taken from the list
                             // size. For example, a marker at index 1 in a list of 4 leaves 3
                             // entries, renumbered 0 to 2, and is given listPosition 3.
                             if (isPlaced)
                                 deleteMarker(markerTag.listPosition);
                             ctx.recMarker.setSnippet(wptInfo.getText().toString());
                             ctx.recMarker.setTitle(wptName.getText().toString());
                             // If the user tapped no row, clickPos keeps its value from opening:
                             // the stored row for a placed marker, or 0 for a new one.
                             ctx.recMarker.setIcon(BitmapDescriptorFactory.fromResource(imgs[markerTag.clickPos]));
                             markerTag.listPosition = ctx.recordMarkerList.size();    // place in the list
                             ctx.recMarker.setTag(markerTag);
                             ctx.setWaypoint(ctx.recMarker); // place in the list
                      }
                })
                .setNeutralButton(getResources().getString(R.string.track_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a placed marker has a list entry to drop; the map marker is removed
                        // in both cases.
                        if (markerTag != null) {
                            if (isPlaced)
                                deleteMarker(markerTag.listPosition);
                            ctx.recMarker.remove();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.track_cancel), new DialogInterface.OnClickListener() {
                    // Edits in the text fields and the icon choice are only copied by Save, so
                    // Cancel leaves the marker as it was.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    private void saveMarker() {

    }

    /**
     * Releases the recognizer from the latest tap so it does not outlive the dialog.
     */
    @Override
    public void onDestroy() {
        if (recognizer != null)
            recognizer.destroy();
        super.onDestroy();
    }
    /**
     * Removes the entry at position, then sets every remaining marker's listPosition to its new
     * index. For example, deleting index 1 from [A,B,C,D] gives [A,C,D], with C moving from 2 to 1
     * and D from 3 to 2. Each remaining marker must carry a MarkerTag, and position must be within
     * the list.
     */
    private void deleteMarker(int position) {
        Marker del = ctx.recordMarkerList.get(position);
        ctx.recordMarkerList.remove(del);
        for (int i = 0; i< ctx.recordMarkerList.size(); i++) {
            del = ctx.recordMarkerList.get(i);
            MarkerTag mt = (MarkerTag)del.getTag();
            mt.listPosition = i;
            del.setTag(mt);
            ctx.recordMarkerList.set(i, del);

        }
    }
    public boolean checkListener() {
        return true;
    }
}
