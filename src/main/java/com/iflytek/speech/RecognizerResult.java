/*
 * One recognition candidate, with its text and the semantic items from its line.
 */
package com.iflytek.speech;

import java.util.ArrayList;

public class RecognizerResult {

	public String text;

	/** 语义，每项为 key:value */
	public ArrayList<String> semanteme = new ArrayList<String>();

	public RecognizerResult() {
	}
}
