/*
 * Asks the user for one line of text and passes it, with the request code the dialog was created
 * with, to the hosting activity through OnSendListener. newInstance stores the title and code in
 * the fragment's arguments, and onCreateDialog reads them back to build the dialog. The host is
 * cast to the listener each time the dialog is built.
 */
package net.garravex.filechooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class InputDialog extends  DialogFragment {

	private OnSendListener mListener;
	public static final String TAG = "InputDialog";
	private static final String EXTRA_TITLE = "extraTitle";
	private static final String EXTRA_REQ = "extraReq";
	
	/**
	 * Title and code go in the arguments bundle rather than fields because the framework keeps
	 * arguments when it recreates the fragment.
	 */
	public static InputDialog newInstance(String title, int request) {
		final Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TITLE, title);
		bundle.putInt(EXTRA_REQ, request);

		InputDialog newDialog = new InputDialog();
		newDialog.setArguments(bundle);
		return newDialog;
	}

	/** Interface callback. */
	public interface OnSendListener {
		public void onSend(String message, int request);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString(EXTRA_TITLE);
		final int request = getArguments().getInt(EXTRA_REQ);
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.message_dialog, null);
		TextView titleTextView = dialogView.findViewById(R.id.dialogTitleTextView);
		titleTextView.setText(title);
		final EditText inputDialogEditText = dialogView.findViewById(R.id.inputDialogEditText);
		try {
			mListener = (OnSendListener) getActivity();
		} catch (Exception ex) {
			// A host that does not implement OnSendListener fails here, when the dialog is built.
			throw new ClassCastException(getActivity().toString() + " must implement OnSendListener");
		}
		return new AlertDialog.Builder(getActivity())
		.setView(dialogView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is sent as typed, untrimmed and possibly empty, while cancel only
				// dismisses the dialog.
				mListener.onSend(inputDialogEditText.getText().toString(), request);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
	}
}
