/*
 * Static helpers for building and reading device packets: conversion between ints, bytes and hex
 * strings, little-endian field reads and writes, packing hex password strings into 32-bit ints,
 * mapping a signal reading to a 0–100 level, and a lookup from one set of integer codes to
 * another. The parse helpers log failures through Log2 under this class's simple name and return a
 * fallback value instead of throwing. The password builders depend on packHexChars filling 16 bits
 * per array element. putLittleEndian writes in the same low-byte-first order that readInt and
 * readShort read. The static field option is the one piece of shared state, and storeOption writes
 * it.
 */
package co.kr.veldazo.sled;

class PacketUtil {
	private static final String tag = PacketUtil.class.getSimpleName();

	PacketUtil() {
	}

	/**
	 * Returns the low byte of v for 0–255 by way of its hex text. One-digit values use that digit,
	 * and two-digit values combine the high and low nibbles, e.g. 200 → "c8" → 12<<4 | 8 → byte
	 * 0xC8 (-56). Values outside the range are logged and give 0.
	 */
	protected static final byte intToByte(int v) {
		if(v >= 0 && v <= 255) {
			byte result = 0;
			String tmp = Integer.toHexString(v);
			if(tmp == null || tmp.length() != 1) {
				try {
					result = (byte)(Character.digit(tmp.charAt(0), 16) << 4 | Character.digit(tmp.charAt(1), 16));
				} catch (Exception e) {
					result = 0;
				}
			} else {
				result = (byte)Character.digit(tmp.charAt(0), 16);
			}

			return result;
		} else {
			Log2.log(0, true, tag, "Out of range error (v range : 0 ~ 255");
			return 0;
		}
	}

	/**
	 * Decodes two hex characters per byte. Odd-length input gets a leading '0', so "abc" becomes
	 * "0abc" → {0x0A, 0xBC}. Null gives null and "" gives an empty array. A pair that isn't valid
	 * hex makes parseRadix log and return -1, which is stored as 0xFF.
	 */
	protected static final byte[] hexToBytes(String hex) {
		byte[] bytes = null;

		try {
			if(hex != null) {
				bytes = new byte[hex.length() / 2];
				if(hex.length() % 2 > 0) {
					bytes = new byte[hex.length() / 2 + 1];
					hex = '0' + hex;
				}

				for(int i = 0; i < bytes.length; ++i) {
					bytes[i] = (byte)parseRadix(hex.substring(i * 2, i * 2 + 2), 16);
				}
			}

			return bytes;
		} catch (StringIndexOutOfBoundsException e) {
			return bytes;
		}
	}

	/**
	 * Returns the decimal value of text, or -1 for null or for text that isn't a valid int; the
	 * parse error is logged.
	 */
	protected static final int parseDecimal(String text) {
		int result = -1;
		if(text != null) {
			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				Log2.log(0, true, tag, e.toString());
			}
		}

		return result;
	}

	/**
	 * Same as parseDecimal but in the given radix, e.g. parseRadix("ff", 16) gives 255.
	 */
	protected static final int parseRadix(String hex, int radix) {
		int result = -1;
		if(hex != null) {
			try {
				result = Integer.parseInt(hex, radix);
			} catch (NumberFormatException e) {
				Log2.log(0, true, tag, e.toString());
			}
		}

		return result;
	}

	/**
	 * Masks the byte to 0–255 and pads it to two lowercase hex digits, so (byte)-1 gives "ff" and
	 * 5 gives "05".
	 */
	protected static final String byteToString(byte b) {
		StringBuilder builder = new StringBuilder();
		builder.setLength(0);
		int i = b & 255;
		if(i < 16) {
			builder.append('0');
		}

		builder.append(Integer.toString(i, 16));
		return builder.toString();
	}

	/**
	 * Concatenates the same two-digit lowercase form for each byte, e.g. {0x0A, (byte)0xBC} →
	 * "0abc". An empty array gives "".
	 */
	protected static final String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		builder.setLength(0);

		for(int i = 0; i < bytes.length; ++i) {
			if((bytes[i] & 255) < 16) {
				builder.append('0');
			}

			builder.append(Integer.toString(bytes[i] & 255, 16));
		}

		return builder.toString();
	}

	// Packs hex characters into the array, four characters (16 bits) per element
	protected static final int packHexChars(int[] pwdHex, char[] hexChar) {
		// pwdHex must start zeroed, because digits are ORed in. It also needs at least
		// hexChar.length / 4 + 1 elements.
		int i = 0;
		int length = hexChar.length;

		for(int index = 0; index < length; ++index) {
			char c = hexChar[index];
			int data = 0;
			// c & 15 is the digit value for '0'–'9'. For letters it yields 1 for 'A' (65) and 'a'
			// (97), and the +9 below lifts that to 10, so upper and lower case both work.
			data = c & 15;
			if(c > 57) {
				data += 9;
			}

			pwdHex[i] |= data;
			// After every fourth character the element is complete and the index moves on;
			// otherwise the element shifts left a nibble to make room. "12345678" fills [0]=0x1234
			// and [1]=0x5678 and returns 2, while "12" leaves [0]=0x120 and returns 0.
			if(index % 4 == 3) {
				++i;
			} else {
				pwdHex[i] <<= 4;
			}
		}

		return i;
	}

	/**
	 * Like parseDecimal, but falls back to 0 instead of -1.
	 */
	protected static final int parseIntOrZero(String text) {
		int result = 0;
		if(text != null) {
			try {
				result = Integer.parseInt(text, 10);
			} catch (NumberFormatException e) {
				Log2.log(0, true, tag, e.toString());
			}
		}

		return result;
	}

	/**
	 * Reads a 32-bit little-endian value whose most significant byte is at index i and least
	 * significant at i-3, e.g. {0x01,0x02,0x03,0x04} with i=3 → 0x04030201. Returns -1 when the
	 * array is null or i is past its end.
	 */
	protected static int readInt(byte[] capabilityByte, int i) {
		int capability = -1;
		if(capabilityByte != null && capabilityByte.length > i) {
			try {
				capability = ((capabilityByte[i] & 255) << 24) + ((capabilityByte[i - 1] & 255) << 16) + ((capabilityByte[i - 2] & 255) << 8) + (capabilityByte[i - 3] & 255);
			} catch (NumberFormatException e) {
				Log2.log(0, true, tag, e.toString());
			}
		}

		return capability;
	}

	/**
	 * Two-byte form of readInt: byte i is high and byte i-1 is low, so {0x34,0x12} with i=1 gives
	 * 0x1234 (4660).
	 */
	protected static int readShort(byte[] capabilityByte, int i) {
		int capability = -1;
		if(capabilityByte != null && capabilityByte.length > i) {
			try {
				capability = ((capabilityByte[i] & 255) << 8) + (capabilityByte[i - 1] & 255);
			} catch (NumberFormatException e) {
				Log2.log(0, true, tag, e.toString());
			}
		}

		return capability;
	}

	// Bit length of a hex mask, four bits per digit
	protected static int bitLength(String hex) {
		// e.g. "ffff" → 16.
		return hex == null ? 0 : hex.length() * 4;
	}

	// The SLED's battery notification interval, as last set with command -106
	protected static byte option;

	/**
	 * Overwrites the shared static field, which keeps its last value for every caller in the
	 * process.
	 */
	protected static void storeOption(byte value) {
		option = value;
	}

	// Writes the low size bytes of value at pos, low byte first
	protected static void putLittleEndian(byte[] buffer, int pos, long value, int size) {
		// e.g. value 0x1234 with size 2 writes 0x34 at pos and 0x12 at pos+1. The buffer needs
		// room for pos + size bytes.
		for (int i = 0; i < size; i++) {
			buffer[pos + i] = (byte) ((value >> (8 * i)) & 0xFF);
		}
	}

	protected static void sleepMillis(long millis) {
		// Zero or negative durations return at once.
		if(millis > 0L) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Log2.log(0, true, tag, e.toString());
				// Restores the interrupt flag that Thread.sleep cleared, so code further up the
				// call chain can still see the interruption.
				Thread.currentThread().interrupt();
			}
		}

	}

	/**
	 * Packs up to 8 hex characters into one int. packHexChars puts the first four digits in
	 * element 0 and the next four in element 1, and these become the high and low 16 bits, so
	 * "12345678" → 0x12345678. Null or longer input gives 0.
	 */
	protected static final int makeAccessPassword(String pwdHexStr) {
		Log2.log(3, false, tag, "makeAccessPwd");
		int pwdHex = 0;
		int[] pwdHexTmp = null;
		char[] hexChar = null;
		if(pwdHexStr == null) {
			return 0;
		} else if(pwdHexStr.length() > 8) {
			return 0;
		} else {
			hexChar = pwdHexStr.toCharArray();
			pwdHexTmp = new int[10];
			packHexChars(pwdHexTmp, hexChar);
			if(pwdHexStr == "0") {
				pwdHex = 0;
			} else {
				pwdHex = pwdHexTmp[1] | pwdHexTmp[0] << 16;
			}

			return pwdHex;
		}
	}

	/**
	 * Same packing as makeAccessPassword, applied to the kill password string.
	 */
	protected static final int makeKillPassword(String pwdHexStr) {
		Log2.log(3, false, tag, "makeKillPwd");
		int pwdHex = 0;
		int[] pwdHexTmp = null;
		char[] hexChar = null;
		if(pwdHexStr == null) {
			return 0;
		} else if(pwdHexStr.length() > 8) {
			return 0;
		} else {
			hexChar = pwdHexStr.toCharArray();
			pwdHexTmp = new int[10];
			packHexChars(pwdHexTmp, hexChar);
			if(pwdHexStr == "0") {
				pwdHex = 0;
			} else {
				pwdHex = pwdHexTmp[1] | pwdHexTmp[0] << 16;
			}

			return pwdHex;
		}
	}

	/**
	 * Prints the first size bytes as uppercase two-digit hex after a label. If size exceeds the
	 * array length, only the label is printed.
	 */
	protected static void printReadBytes(byte[] data, int size) {
		StringBuilder sb = new StringBuilder();
		if(data.length > 0 && data.length >= size) {
			for(int i = 0; i < size; ++i) {
				sb.append(String.format("%02X", new Object[]{Integer.valueOf(data[i] & 255)}));
			}
		}

		System.out.println("printReadByte = " + sb.toString());
	}

	/**
	 * Same output as printReadBytes under its own label; a null array prints only the label.
	 */
	protected static void printWriteBytes(byte[] data, int size) {
		StringBuilder sb = new StringBuilder();
		if(data != null && data.length > 0 && data.length >= size) {
			for(int i = 0; i < size; ++i) {
				sb.append(String.format("%02X", new Object[]{Integer.valueOf(data[i] & 255)}));
			}
		}

		System.out.println("printWriteByte = " + sb.toString());
	}

	/**
	 * Same again under the "printByte" label.
	 */
	protected static void printBytes(byte[] data, int size) {
		StringBuilder sb = new StringBuilder();
		if(data != null && data.length > 0 && data.length >= size) {
			for(int i = 0; i < size; ++i) {
				sb.append(String.format("%02X", new Object[]{Integer.valueOf(data[i] & 255)}));
			}
		}

		System.out.println("printByte = " + sb.toString());
	}

	/**
	 * Maps a signal reading to 0–100 in two linear bands. Above -65 it uses 101 + (s+35)×1.7, from
	 * -80 to -65 it uses 3 + (s+80)×3, and below -80 it gives 2. E.g. -50 → 75, -64 → 51, -65 →
	 * 48, -70 → 33.
	 */
	protected static final int signalToLevel(double signal) {
		int level;
		if(signal > -65.0D) {
			level = (int)(101.0D + (signal + 35.0D) * 1.7D);
		} else if(signal >= -80.0D) {
			level = (int)(3.0D + (signal + 80.0D) * 3.0D);
		} else {
			level = 2;
		}

		// Any result of 97 or more becomes 100 (e.g. -37 → 97.6 → 97 → 100), and negatives become
		// 0.
		if(level >= 97) {
			level = 100;
		} else if(level < 0) {
			level = 0;
		}

		return level;
	}

	/**
	 * Table lookup from one integer code to another. Several inputs share an output: 8, 72, 87,
	 * 103 and 136 all give 1.
	 */
	protected static int mapSymbology(int commandCode) {
		int result;
		switch(commandCode) {
		case 1:
			result = 8;
			break;
		case 2:
		case 24:
			result = 12;
			break;
		case 3:
			result = 10;
			break;
		case 4:
			result = 26;
			break;
		case 5:
			result = 136;
			break;
		case 6:
			result = 11;
			break;
		case 7:
			result = 9;
			break;
		case 8:
		case 72:
		case 87:
		case 103:
		case 136:
			result = 1;
			break;
		case 9:
		case 73:
		case 88:
		case 104:
		case 137:
			result = 2;
			break;
		case 10:
		case 74:
		case 83:
		case 99:
		case 138:
			result = 4;
			break;
		case 11:
		case 75:
		case 82:
		case 98:
		case 139:
			result = 5;
			break;
		case 12:
			result = 13;
			break;
		case 13:
			result = 114;
			break;
		case 14:
			result = 14;
			break;
		case 15:
		case 81:
		case 89:
		case 97:
			result = 137;
			break;
		case 16:
		case 80:
			result = 3;
			break;
		case 17:
			result = 16;
			break;
		case 18:
			result = 123;
			break;
		case 19:
			result = 51;
			break;
		case 20:
			result = 138;
			break;
		case 21:
			result = 25;
			break;
		case 22:
			result = 6;
			break;
		case 23:
			result = 95;
			break;
		case 25:
			result = 17;
			break;
		case 26:
		case 29:
		case 40:
		case 154:
			result = 23;
			break;
		case 27:
			result = 20;
			break;
		case 28:
		case 41:
			result = 24;
			break;
		case 30:
			result = 34;
			break;
		case 31:
			result = 35;
			break;
		case 32:
			result = 119;
			break;
		case 33:
			result = 76;
			break;
		case 34:
			result = 31;
			break;
		case 35:
			result = 28;
			break;
		case 36:
			result = 32;
			break;
		case 37:
			result = 21;
			break;
		case 38:
			result = 116;
			break;
		case 39:
			result = 29;
			break;
		case 44:
			result = 113;
			break;
		case 45:
		case 46:
			result = 22;
			break;
		case 47:
			result = 149;
			break;
		case 48:
		case 86:
		case 102:
		case 180:
			result = 139;
			break;
		case 49:
		case 85:
		case 101:
			result = 74;
			break;
		case 50:
		case 84:
		case 100:
			result = 101;
			break;
		case 51:
			result = 151;
			break;
		case 52:
			result = 27;
			break;
		case 53:
		case 144:
			result = 104;
			break;
		case 54:
			result = 43;
			break;
		case 55:
			result = 140;
			break;
		case 56:
			result = 141;
			break;
		case 57:
		case 113:
			result = 19;
			break;
		case 90:
			result = 85;
			break;
		case 105:
			result = 142;
			break;
		case 114:
			result = 30;
			break;
		case 115:
			result = 33;
			break;
		case 153:
			result = 179;
			break;
		case 160:
			result = 115;
			break;
		case 183:
			result = 134;
			break;
		case 193:
			result = 182;
			break;
		case 194:
			result = 183;
			break;
		case 224:
			result = 184;
			break;
		case 225:
			result = 185;
			break;
		default:
			// Codes not listed give -1.
			result = -1;
		}

		return result;
	}
}
