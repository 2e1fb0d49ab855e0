/*
 * Guesses a file's character encoding: it first compares the leading bytes with byte-order marks,
 * then scans the whole stream for valid UTF-8 multi-byte sequences, and falls back to GBK. The
 * path overload opens the stream and closes it in a finally block; the stream overload relies on
 * mark and reset to rescan from the start.
 */
package com.tornelor.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.BitSet;

/**
 * 检查文件是utf-8/GBK/Unicode 编码方法工具
 */
public class FileEncodingDetector {

	private static int BYTE_BITS = 8;
	public static String UTF8_ENCODING = "UTF-8";
	public static String UTF8_BOM_ENCODING = "UTF-8_BOM";
	public static String GBK_ENCODING = "GBK";

	public static String detectEncoding(String path, boolean isUtf8_BOM)
			throws Exception {
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(path));
		try {
			return detectEncoding(bis, isUtf8_BOM);
		} finally {
			bis.close();
		}
	}

	public static String detectEncoding(BufferedInputStream in,
			boolean isUtf8_BOM) throws Exception {

		String charset = GBK_ENCODING;
		// The mark lets isValidUtf8 reset to the start, so its scan re-reads the three bytes taken
		// here.
		in.mark(0);
		byte[] first3Bytes = new byte[3];
		in.read(first3Bytes);

		if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
			charset = "UTF-16";
		} else if (first3Bytes[0] == (byte) 0xFE
				&& first3Bytes[1] == (byte) 0xFF) {
			charset = "Unicode";
		} else if (first3Bytes[0] == (byte) 0xEF
				&& first3Bytes[1] == (byte) 0xBB
				&& first3Bytes[2] == (byte) 0xBF) {
			// With isUtf8_BOM true a UTF-8 mark gives UTF8_ENCODING, otherwise the separate
			// UTF8_BOM_ENCODING name.
			if (isUtf8_BOM) {
				charset = UTF8_ENCODING;
			} else {
				charset = UTF8_BOM_ENCODING;
			}
		} else if (isValidUtf8(in)) {
			charset = UTF8_ENCODING;
		}
		return charset;
	}

	private static boolean isValidUtf8(BufferedInputStream in) throws Exception {
		in.reset();
		// Only bytes with the top bit set start a check, so plain ASCII passes; the first bad
		// sequence returns false and the caller keeps GBK.
		int bit = in.read();
		do {
			BitSet b = toBits(bit);
			if (b.get(0)) {
				if (!isValidSequence(in, b))
					return false;
			}
			bit = in.read();
		} while (bit != -1);

		return true;
	}

	private static boolean isValidSequence(BufferedInputStream in, BitSet b)
			throws Exception {
		// The leading ones give the sequence length: 0xE2 is 11100010, three ones, so the two
		// bytes after it must each start with bits 10.
		int count = countLeadingOnes(b) - 1;
		byte[] trailingBytes = new byte[count];
		in.read(trailingBytes);
		for (byte tb : trailingBytes) {
			if (!isValidTrailingByte(tb)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidTrailingByte(byte b) throws Exception {
		BitSet bits = toBits(b);

		return bits.get(0) && !bits.get(1);
	}

	private static int countLeadingOnes(BitSet b) {
		int count = 0;
		for (int i = 0; i < BYTE_BITS; i++) {
			if (b.get(i)) {
				count++;
			} else {
				return count;
			}
		}
		return count;
	}

	/**
	 * Bit index 0 is the most significant of the low eight bits, e.g. 0xC3 sets indexes 0, 1, 6
	 * and 7; higher bits are ignored, so a sign-extended negative byte gives the same set.
	 */
	private static BitSet toBits(int x) {
		BitSet b = new BitSet(BYTE_BITS);
		int val;
		for (int i = 0; i < BYTE_BITS; i++) {
			val = ((x >> (BYTE_BITS - i - 1)) & 1);
			if (val == 1)
				b.set(i);
		}
		return b;
	}
}
