package com.zalsalin.looklook.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Click handler for the comment dialog; it only dismisses the dialog it was built with.
 */
class DiaryDetailActivity$CommentDialogFragment$1 implements View.OnClickListener {
	final DiaryDetailActivity.CommentDialogFragment commentDialogFragment;
	private final Dialog dialog;

	DiaryDetailActivity$CommentDialogFragment$1(
			DiaryDetailActivity.CommentDialogFragment fragment, Dialog dialog) {
		this.commentDialogFragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

}
