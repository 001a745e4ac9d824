/*
 * Turns reply bytes into recognition results, one per line. parseList builds a RecognizerResult
 * for every line, and parseLocalList does the same. getText takes the text of the first line.
 * parse fills a result that the caller supplies from the first line only and records its ls flag
 * in endFlag.
 */
package com.iflytek.msc.util;

import com.iflytek.speech.RecognizerResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 解析识别结果：每行一个候选，最好的在前，格式 text=<t>;ls=0|1[;sem=<key>:<value>]…
 */
public class ResultParser {

	/** 最近一次 parse 的第一行是否为最后结果（ls=1） */
	public static volatile boolean endFlag = false;

	public static String getText(byte[] data, String encoding) throws UnsupportedEncodingException {
		ArrayList<RecognizerResult> results = parseList(data, encoding);
		// If the first line has no text field, this returns null rather than an empty string.
		return results.isEmpty() ? "" : results.get(0).text;
	}

	public static void parse(RecognizerResult result, byte[] data, String encoding)
			throws UnsupportedEncodingException {
		String[] lines = lines(data, encoding);
		// For empty or null data, endFlag becomes false and the result is left untouched.
		endFlag = lines.length > 0 && parseLine(lines[0], result);
	}

	public static ArrayList<RecognizerResult> parseList(byte[] data, String encoding)
			throws UnsupportedEncodingException {
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		for (String line : lines(data, encoding)) {
			RecognizerResult result = new RecognizerResult();
			// The ls flag of each line is ignored here, and endFlag is not changed.
			parseLine(line, result);
			results.add(result);
		}
		return results;
	}

	public static ArrayList<RecognizerResult> parseLocalList(byte[] data, String encoding)
			throws UnsupportedEncodingException {
		return parseList(data, encoding);
	}

	private static String[] lines(byte[] data, String encoding) throws UnsupportedEncodingException {
		if (data == null || data.length == 0) {
			return new String[0];
		}
		// String.split drops trailing empty strings, so "a\n" yields one line.
		return new String(data, encoding).split("\n");
	}

	/**
	 * 把一行的文本和语义填入 result，返回该行是否带 ls=1
	 */
	private static boolean parseLine(String line, RecognizerResult result) {
		boolean last = false;
		// For example, "text=hi;ls=1;sem=city:x" sets text "hi", adds "city:x" and returns true.
		// Splitting at the first '=' keeps "a=b" whole as a value. Unknown keys are ignored, and a
		// repeated text field keeps its last value.
		for (String field : line.split(";")) {
			int eq = field.indexOf('=');
			String key = eq < 0 ? field : field.substring(0, eq);
			String value = eq < 0 ? "" : field.substring(eq + 1);
			if (key.equals("text")) {
				result.text = value;
			} else if (key.equals("ls")) {
				last = value.equals("1");
			} else if (key.equals("sem")) {
				result.semanteme.add(value);
			}
		}
		return last;
	}
}
