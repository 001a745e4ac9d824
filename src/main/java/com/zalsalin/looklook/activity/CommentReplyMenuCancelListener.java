package com.zalsalin.looklook.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of the comment dialog's reply menu; it likewise only dismisses the dialog it was given.
 */
class CommentReplyMenuCancelListener implements View.OnClickListener {
	final DiaryDetailActivity.CommentDialogFragment commentDialogFragment;
	private final Dialog dialog;

	CommentReplyMenuCancelListener(
			DiaryDetailActivity.CommentDialogFragment fragment, Dialog dialog) {
		this.commentDialogFragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Closes the reply menu only; nothing is sent to the server and no reply is made.
		dialog.dismiss();
	}

}
