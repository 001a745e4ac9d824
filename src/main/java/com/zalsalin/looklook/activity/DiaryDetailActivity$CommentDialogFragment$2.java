package com.zalsalin.looklook.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Second click handler of the comment dialog; it likewise only dismisses the dialog it was given.
 */
class DiaryDetailActivity$CommentDialogFragment$2 implements View.OnClickListener {
	final DiaryDetailActivity.CommentDialogFragment commentDialogFragment;
	private final Dialog dialog;

	DiaryDetailActivity$CommentDialogFragment$2(
			DiaryDetailActivity.CommentDialogFragment fragment, Dialog dialog) {
		this.commentDialogFragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

}
