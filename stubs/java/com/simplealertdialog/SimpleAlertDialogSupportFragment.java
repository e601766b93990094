// Stand-in for the com.simplealertdialog SimpleAlertDialogSupportFragment class, written for this app.
package com.simplealertdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * An item list dialog. Tapping an item calls the target fragment's onItemClick with the request
 * code and the item's index, then dismisses. Title, items and request code live in the arguments.
 */
public class SimpleAlertDialogSupportFragment extends DialogFragment implements SimpleAlertDialog {
	private static final String ARG_TITLE = "title";
	private static final String ARG_ITEMS = "items";
	private static final String ARG_REQUEST_CODE = "requestCode";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
			.setTitle(args.getString(ARG_TITLE))
			.setItems(args.getStringArray(ARG_ITEMS), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Fragment target = getTargetFragment();
					if (target instanceof SimpleAlertDialog.OnItemClickListener) {
						((SimpleAlertDialog.OnItemClickListener) target).onItemClick(
							SimpleAlertDialogSupportFragment.this, args.getInt(ARG_REQUEST_CODE), which);
					}
					dismiss();
				}
			})
			.create();
	}

	public static class Builder {
		private String title;
		private String[] items;
		private int requestCode;
		private Fragment target;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setItems(String[] items) {
			this.items = items;
			return this;
		}

		public Builder setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public Builder setTargetFragment(Fragment target) {
			this.target = target;
			return this;
		}

		public SimpleAlertDialogSupportFragment create() {
			SimpleAlertDialogSupportFragment fragment = new SimpleAlertDialogSupportFragment();
			Bundle args = new Bundle();
			args.putString(ARG_TITLE, title);
			args.putStringArray(ARG_ITEMS, items);
			args.putInt(ARG_REQUEST_CODE, requestCode);
			fragment.setArguments(args);
			if (target != null) fragment.setTargetFragment(target, requestCode);
			return fragment;
		}
	}
}
