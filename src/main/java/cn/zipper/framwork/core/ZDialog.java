package cn.zipper.framwork.core;

import android.app.Dialog;
import android.content.Context;

/**
 * The framework's one dialog: showing a layout replaces the dialog shown before.
 */
public class ZDialog {
	/**
	 * Only the last shown dialog is held; with dismissLast false the earlier one stays open and is
	 * no longer reachable here.
	 */
	private static Dialog dialog;

	public static void show(int layout, boolean cancelable, boolean cancelOnTouchOutside, Context context) {
		show(layout, cancelable, cancelOnTouchOutside, context, true);
	}

	/**
	 * Shows the layout in a new dialog; with dismissLast the dialog shown before is closed first.
	 */
	public static void show(int layout, boolean cancelable, boolean cancelOnTouchOutside, Context context,
			boolean dismissLast) {
		if (dismissLast) {
			dismiss();
		}
		dialog = new Dialog(context);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.show();
	}

	public static void dismiss() {
		// Dismissing can throw once the window is gone; the error is only logged.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (RuntimeException e) {
			ZLog.e("dismiss: " + e);
		}
		// Cleared even after a failed dismiss, so a second dismiss does nothing.
		dialog = null;
	}
}
