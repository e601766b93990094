// Stand-in for the com.simplealertdialog SimpleAlertDialog type, written for this app.
package com.simplealertdialog;

/** Implemented by SimpleAlertDialogSupportFragment, which passes itself to the listener. */
public interface SimpleAlertDialog {

	/** Implemented by the target fragment; which is the 0-based index of the tapped item. */
	interface OnItemClickListener {
		void onItemClick(SimpleAlertDialog dialog, int requestCode, int which);
	}
}
