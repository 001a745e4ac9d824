package com.zalsalin.looklook.common.view;

import android.text.Html;
import android.widget.TextView;

/**
 * Shows comment text, given as HTML, in a TextView.
 */
public class FriendsExpressionView {

	public static void replacedExpressions(String html, TextView textView) {
		// Markup is rendered, so a literal < in a comment must arrive escaped.
		textView.setText(Html.fromHtml(html));
	}
}
