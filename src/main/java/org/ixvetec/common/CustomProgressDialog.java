package org.ixvetec.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shown by AQuery while a request runs, and dismissed when its answer arrives.
 */
public class CustomProgressDialog extends ProgressDialog {
	public CustomProgressDialog(Context context) {
		super(context);
		setMessage("Loading...");
		setCancelable(false);
	}
}
