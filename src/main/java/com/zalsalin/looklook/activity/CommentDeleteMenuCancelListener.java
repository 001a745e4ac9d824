package com.zalsalin.looklook.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of the comment dialog's delete menu; it only dismisses the dialog it was built with.
 */
class CommentDeleteMenuCancelListener implements View.OnClickListener {
	final DiaryDetailActivity.CommentDialogFragment commentDialogFragment;
	private final Dialog dialog;

	CommentDeleteMenuCancelListener(
			DiaryDetailActivity.CommentDialogFragment fragment, Dialog dialog) {
		this.commentDialogFragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Closes the delete menu only; nothing is sent to the server and no comment is removed.
		dialog.dismiss();
	}

}
