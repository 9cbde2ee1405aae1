/*
 * Builds a dialog showing the address passed in the "address" argument, with a text field for a
 * place or route query. Tapping the field starts speech recognition, and its first result fills
 * the field. Go to sends the text to onGotoPlaceSubmit. Route sends it with the chosen travel mode
 * and the save checkbox state to onQueryRouteSubmit. Both buttons toast when the text is empty and
 * then close the dialog. setHandler must be called before the dialog is created, since every
 * handler calls through mHandler.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import solredor.maplab.MainActivity;
import solredor.maplab.R;

import java.util.ArrayList;

public class LocationDialogFragment extends DialogFragment {
	
	/**
	 * Null until setHandler is called.
	 */
	MainActivity mHandler; //Handler into the MainActivity class
	String address;
	float lat, lon;
    float altitude;
    View dialogView;
    /**
     * Stays "driving" until a radio button is checked; then it takes the content description of
     * that button.
     */
    String mode = "driving";
    /** The latest tap's recognizer; the next tap and the dialog's end release it. */
    SpeechRecognizer voiceRecognizer;
	
    public void setHandler(MainActivity activity){
    	mHandler = activity;

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	final EditText edit;
    	final CheckBox saveCheckBox;
    	final Button goRouteBtn, goToBtn;
    	
    	// Arguments must be set before showing; without a Bundle this line throws
    	// NullPointerException.
    	address = getArguments().getString("address");  
    	
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate the layout for the dialog
        dialogView = inflater
                .inflate(R.layout.dialog_location, null);
       
        ((TextView)dialogView.findViewById(R.id.addressTextView)).setText(address);
        goRouteBtn = ((Button)dialogView.findViewById(R.id.buttonRoute));     
        goToBtn = ((Button)dialogView.findViewById(R.id.buttonGoto));          
        edit = ((EditText)dialogView.findViewById(R.id.routeView));
        saveCheckBox = ((CheckBox)dialogView.findViewById(R.id.trackSaveCheckBox));
       
        edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	// When the device has no recognition service, a tap does nothing.
		    	if(SpeechRecognizer.isRecognitionAvailable(mHandler)){
		    		final Intent viIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		    		viIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		    		viIntent.putExtra( RecognizerIntent.EXTRA_CALLING_PACKAGE, mHandler.getApplication().getPackageName());
		    		
		    		// The previous recognizer is destroyed first, so only the one from the latest
		    		// tap is listening.
		    		if (voiceRecognizer != null)
		    			voiceRecognizer.destroy();
		    		voiceRecognizer = SpeechRecognizer.createSpeechRecognizer(mHandler);
		    		voiceRecognizer.setRecognitionListener(listener);
		    		voiceRecognizer.startListening(viIntent);
		    	}				
			}

        });
        
        goToBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	              String queryStr = edit.getText().toString();
	              if(!queryStr.isEmpty()){
	            	  mHandler.onGotoPlaceSubmit(queryStr);
	              }	      
	              else
	            	  mHandler.ToastIt(R.string.id_isempty);
	              
	              // The dialog closes even when the text was empty, after the toast.
	              dismiss();		 
			}
        });
              	
        goRouteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	              String queryStr = edit.getText().toString();
	              if(!queryStr.isEmpty()){
	            	  mHandler.onQueryRouteSubmit(queryStr, mode, saveCheckBox.isChecked());
	              }	      
	              else
	            	  mHandler.ToastIt(R.string.id_isempty);
	              
	              dismiss();				
			}
        }); 

        ((RadioGroup)dialogView.findViewById(R.id.divingMode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {            
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
	           RadioButton checked = (RadioButton)group.findViewById(id);
	           mode = checked.getContentDescription().toString();	
				
			}
        });
            
        // The Back button needs no code, because AlertDialog dismisses itself on a button click.
        builder.setView(dialogView).setTitle(getResources().getString(R.string.id_local))
                // Add action buttons
                .setPositiveButton(getResources().getString(R.string.id_back),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The only button here is Back - that's all we need to do
                            }
                        });
        return builder.create();
    }
    
    /**
     * onResults is the only callback that acts; errors and partial results are ignored.
     */
    RecognitionListener listener = new RecognitionListener()
    { @Override
    public void onBeginningOfSpeech() {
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
    public void onEvent(int eventType, Bundle params) {
    }
    @Override
    public void onPartialResults(Bundle partialResults) {
    }
    @Override
    public void onReadyForSpeech(Bundle params) {
    }
    @Override
    public void onResults(Bundle results)
    {
        String str = new String();
        ArrayList<String> matches = results.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION);
        // An empty match list leaves str empty, which clears the field.
        if(matches.size() > 0){
        	str = matches.get(0);
        }
        EditText edit = ((EditText)dialogView.findViewById(R.id.routeView));
        edit.setText(str);
        // Hides the soft keyboard once the spoken text is in the field.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }
    @Override
    public void onRmsChanged(float rmsdB) {
    }
    };
    
    /**
     * Returns true unconditionally.
     */
    public boolean checkListener(){
    	return true;
    }

    @Override
    public void onDestroy() {
    	// Releases the recognizer from the last tap, if any.
    	if (voiceRecognizer != null)
    		voiceRecognizer.destroy();
    	super.onDestroy();
    }
}
