/*
 * Copies a byte range into separate chunks of fixed size, the last one possibly shorter.
 */
package com.iflytek.msc.util;

import java.util.ArrayList;

public class ByteUtil {

	/**
	 * 把 data 的 [offset, offset + length) 按顺序切成不超过 chunkSize 字节的副本
	 */
	public static ArrayList<byte[]> split(byte[] data, int offset, int length, int chunkSize) {
		ArrayList<byte[]> chunks = new ArrayList<byte[]>();
		// For length 10 and chunkSize 4, i takes 0, 4 and 8, giving chunks of 4, 4 and 2 bytes;
		// length 0 gives an empty list.
		for (int i = 0; i < length; i += chunkSize) {
			byte[] chunk = new byte[Math.min(chunkSize, length - i)];
			System.arraycopy(data, offset + i, chunk, 0, chunk.length);
			chunks.add(chunk);
		}
		return chunks;
	}
}
