/*
 * Shows a dialog with one text field, and when OK is pressed passes the typed text, together with
 * the EditText it was meant for, to a TextEntryListener. The setters must run before the dialog is
 * built, since onCreateDialog reads initialText and onCreateView reads dialogTitle. Across
 * recreation the title and the target field's id go into the saved state. The callback is then
 * taken from the activity when it implements TextEntryListener, and the target field is looked up
 * again once the activity is created.
 */
package com.evdanex.skinny.skinny;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evdanex.skinny.R;

public class EditTextDialogFragment extends DialogFragment {
	EditText textField;
	EditText targetField;
	TextEntryListener callback;
	String initialText = "";
	String dialogTitle = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Recreated with its activity (e.g. on rotation): the title comes from the saved state,
	    // and the activity, which set itself as callback, is the callback again.
	    if (savedInstanceState != null) {
	        dialogTitle = savedInstanceState.getString("title", dialogTitle);
	        if (getActivity() instanceof TextEntryListener) {
	            callback = (TextEntryListener) getActivity();
	        }
	    }
	    setStyle(DialogFragment.STYLE_NORMAL, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setPositiveButton("OK", new DialogInterface.OnClickListener(){
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
				   // With no callback set, OK closes the dialog without passing the text on.
				   if(callback != null) {
					   callback.onTextEntered(textField.getText().toString(), targetField);
				   }
			   }
		    })
		   .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.dismiss();
			   }
		   });
		if(getActivity() != null) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.skinny_edittext_dialog_fragment, null);
			adb.setView(view);
			textField = (EditText)view.findViewById(R.id.etValue);
			// The prefill happens only here, so calling setInitialText after the dialog is built
			// does not change the shown field.
			textField.setText(initialText);
			if(getActivity() != null) { 
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		return adb.create();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState ) {
	    super.onActivityCreated(savedInstanceState);
	    // The recreated activity's views exist by now, so the target field is found again by id.
	    if (savedInstanceState != null) {
	        targetField = (EditText) getActivity().findViewById(savedInstanceState.getInt("targetField"));
	    }
	    // The window's input mode keeps the soft keyboard visible when the dialog appears,
	    // alongside the showSoftInput request made while building it.
	    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("title", dialogTitle);
	    // Only the id is saved, so the target field needs an id in the activity's layout for
	    // onActivityCreated to find it again.
	    outState.putInt("targetField", targetField.getId());
	}
	
	public void setCallback(TextEntryListener callback) {
		this.callback = callback;
	}
	
	public void setTargetField(EditText targetField) {
		this.targetField = targetField;
	}
	
	public void setInitialText(String initialText) {
		this.initialText = initialText;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(dialogTitle);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}
}
