/*
 * Decodes one frame from the barcode reader per call to parseBarcodeData and leaves the decoded
 * values in fields that the getters read back. Each call first resets every field. It then copies
 * the frame body out of the header and trailer and branches on the body's first byte, the message
 * code, to set type and result. For some codes it also fills the revision, barcode payload,
 * capability values or requested parameter through the private helpers. Getters therefore reflect
 * only the most recent frame, and result stays -1 unless a known code was fully read.
 */
package co.kr.veldazo.sled;

//------------------------------------------------------------------------------
// CLASS: SBParser
//------------------------------------------------------------------------------

/**
 * The command parser Class
 */
class SBParser {

	private static final String TAG = SBParser.class.getSimpleName();

	/**
	 * Body of the last frame: data[6] up to data[length - 5], so a 20-byte frame gives a 10-byte
	 * body holding data[6..15]; every offset used below is relative to this array.
	 */
	private byte[] rawFrame;

	/**
	 * 0 once a recognised message code has been fully read; -1 after a reset, a too-short frame,
	 * an unknown code or an index error.
	 */
	private int result;
	/**
	 * Category chosen from the message code; 0 marks an unknown code or a body that ran out of
	 * bytes, -1 means no frame has been decoded.
	 */
	private int type;
	private byte msgCode;
	private int status;
	private int reasonOfNak;

	private String revision;
	private String barcodeData;

	private int supportedBaudrate;
	private int supportedParity;
	private int supportedOption;

	private String supportedCmds;

	private int requestParam;
	private int requestParamData;

	/**
	 * Constructor
	 */
	public SBParser() {
		Log2.log(3, false, TAG, "SBParser");

		// Gives every field its sentinel before any frame is parsed, so getters return -1 or an
		// empty string rather than 0 or null.
		clearProperties();
	}

	/**
	 * clear internal property
	 */
	private void clearProperties() {
		Log2.log(3, false, TAG, "clearProperties");

		// -1 for numbers and "" for strings mean the value was not present in the last decoded
		// frame.
		result = -1;
		type = -1;
		msgCode = 0x00;
		status = -1;
		reasonOfNak = -1;
		revision = "";
		barcodeData = "";
		supportedBaudrate = -1;
		supportedParity = -1;
		supportedOption = -1;
		supportedCmds = "";
		requestParam = -1;
		requestParamData = -1;
	}

	/**
	 * Gets a result of parser
	 *
	 * @return int parsing result
	 */
	protected final int getResult() {
		Log2.log(3, false, TAG, "getResult");

		return result;
	}

	/**
	 * Gets a type of response from reader
	 *
	 * @return int type
	 */
	protected final int getType() {
		Log2.log(3, false, TAG, "getType");

		return type;
	}

	/**
	 * Gets a status of response from reader
	 *
	 * @return int status
	 */
	protected final int getStatus() {
		Log2.log(3, false, TAG, "getStatus");

		return status;
	}

	/**
	 * Gets a reason of NAK from reader
	 *
	 * @return int reason of NAK
	 */
	protected final int getReasonOfNak() {
		Log2.log(3, false, TAG, "getReasonOfNak");

		return reasonOfNak;
	}

	/**
	 * Gets a revision string from reader
	 *
	 * @return String revision
	 */
	protected final String getRevision() {
		Log2.log(3, false, TAG, "getRevision");

		return revision;
	}

	/**
	 * Gets a barcode data from reader
	 *
	 * @return String barcode data + symbology
	 */
	protected final String getBarcodeData() {
		Log2.log(3, false, TAG, "getBarcodeData");

		return barcodeData;
	}

	/**
	 * Gets a supported baudrate from reader
	 *
	 * @return int supported baudrate
	 */
	protected final int getSupportedBaudrate() {
		Log2.log(3, false, TAG, "getSupportedBaudrate");

		return supportedBaudrate;
	}

	/**
	 * Gets a supported parity from reader
	 *
	 * @return int supported parity
	 */
	protected final int getSupportedParity() {
		Log2.log(3, false, TAG, "getSupportedParity");

		return supportedParity;
	}

	/**
	 * Gets a supported option from reader
	 *
	 * @return int supported option
	 */
	protected final int getSupportedOption() {
		Log2.log(3, false, TAG, "getSupportedOption");

		return supportedOption;
	}

	/**
	 * Gets supported commands from reader
	 *
	 * @return String supported commands
	 */
	protected final String getSupportedCmds() {
		Log2.log(3, false, TAG, "getSupportedCmds");

		return supportedCmds;
	}

	/**
	 * Gets request parameter from reader
	 *
	 * @return int request parameter
	 */
	protected final int getRequestParam() {
		Log2.log(3, false, TAG, "getRequestParam");

		return requestParam;
	}

	/**
	 * Gets request parameter data from reader
	 *
	 * @return int request parameter data
	 */
	protected final int getRequestParamData() {
		Log2.log(3, false, TAG, "getRequestParamData");

		return requestParamData;
	}

	/**
	 * Parses a byte array and builds internal properties
	 *
	 * @param data a byte array to be parsed
	 */
	protected final void parseBarcodeData(final byte[] data) {
		Log2.log(3, false, TAG, "parseBarcodeData");
		// Must come first so values decoded from the previous frame cannot leak into the result
		// for this one.
		clearProperties();

		if (rawFrame != null)
			rawFrame = null;

		result = -1;
		if (data != null && data.length > 0) {
			try {
				// Ten bytes of framing are dropped, 6 in front and 4 behind. A frame under 10
				// bytes gives a negative size, which is caught below and returns with type and
				// result still -1. Exactly 10 bytes gives an empty body, which fails at
				// rawFrame[0] and ends as type 0.
				rawFrame = new byte[data.length - 7 - 3];
				System.arraycopy(data, 6, rawFrame, 0, rawFrame.length);
			} catch (final Exception e) {
				return;
			}

			try {
				msgCode = rawFrame[0];
				// Status is only the low two bits of body byte 2, so 0x07 yields 3.
				status = (rawFrame[2] & 0xFF)
						& 3;

				// Every known-code branch sets result to 0 only after its reads, so an index error
				// inside a branch still leaves result at -1.
				if (msgCode == (byte) 0xD0) {
					Log2.log(3, false, TAG, "BARCODE ACK");
					type = 3;
					result = 0; // success!
				} else if (msgCode == (byte) 0xD1) {
					Log2.log(3, false, TAG, "BARCODE NAK");
					type = 4;
					reasonOfNak = rawFrame[3]
							& 0xFF;
					result = 0; // success!
				} else if (msgCode == (byte) 0xA4) {
					Log2.log(3, false, TAG, "BARCODE REV");
					type = 9;
					revision = getVersionFromAscii(rawFrame);
					result = 0; // success!
				} else if (msgCode == 0x0A) {
					Log2.log(3, false, TAG, "BARCODE TIMEOUT");
					type = 12;
					result = 0; // success!
				} else if (msgCode == (byte) 0xD4) {
					Log2.log(3, false, TAG, "BARCODE CAPA");
					type = 2;

					// Baud rate is big-endian over body bytes 3 and 4, e.g. 0x01, 0xC2 gives 1 *
					// 256 + 194 = 450.
					supportedBaudrate = (rawFrame[3] & 0xff)
							* 256
							+ (rawFrame[4] & 0xff);
					supportedParity = rawFrame[5] & 0xff;
					supportedOption = rawFrame[6] & 0xff;
					supportedCmds = getSupportedCommands(rawFrame);
					result = 0; // success!
				} else if (msgCode == (byte) 0xF3) {
					Log2.log(3, false, TAG, "BARCODE DECODE_DATA");
					type = 5;
					// The payload always ends with ";sym:" and the mapped symbology; a body under
					// 4 bytes throws in the helper and ends as type 0.
					barcodeData = getBarcodePayload(rawFrame);

					// A payload starting with "NR;" is reported like the timeout code, type 12
					// with empty data; a payload too short for substring(0, 3) gets the same
					// treatment.
					try {
						if (barcodeData != null
								&& barcodeData.substring(0, 3).equals("NR;"))
						{
							type = 12;
							barcodeData = "";
						}
					} catch (final StringIndexOutOfBoundsException e) {
						type = 12;
						barcodeData = "";
					}

					result = 0; // success!
				} else if (msgCode == (byte) 0xF6) {
					Log2.log(3, false, TAG, "BARCODE EVENT");
					type = 6;
					result = 0; // success!
				} else if (msgCode == (byte) 0xC6) {
					Log2.log(3, false, TAG, "BARCODE PSEND");
					type = 8;

					// The bytes after index 3 decide the parse: exactly one byte, as in a 5-byte
					// body, is taken as the data with parameter 0; none gives 0 and 0; more are
					// walked by parseParamData.
					if (rawFrame.length
							- 4 == 1) {
						requestParam = 0;
						requestParamData = rawFrame[4] & 0xFF;
					} else if (rawFrame.length
							- 4 <= 0) {
						requestParam = 0;
						requestParamData = 0;
					} else {
						parseParamData(rawFrame);
					}
					result = 0; // success!
				} else if (msgCode == (byte) 0xB1) {
					Log2.log(3, false, TAG, "BARCODE IMDATA");
					type = 7;
					result = 0; // success!
				} else if (msgCode == (byte) 0x80) {
					Log2.log(3, false, TAG, "BARCODE MGMT");
					type = 10;
					result = 0; // success!
				} else if (msgCode == (byte) 0xB4) {
					Log2.log(3, false, TAG, "BARCODE VDATA");
					type = 11;
					result = 0; // success!
				} else if (msgCode == (byte) 0xD6) {
					Log2.log(3, false, TAG, "BARCODE BATCH");
					type = 1;
					result = 0; // success!
				} else {
					Log2.log(3, false, TAG, "BARCODE UNKNOWN");
					type = 0; // unknown barcode frame
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
				Log2.log(3, false, TAG, "INDEX ERROR. BARCODE UNKNOWN");
				type = 0; // unknown barcode frame
			}
		}
	}

	/**
	 * Gets version string converted from ASCII
	 *
	 * @param data a byte array to be converted
	 * @return String version string
	 */
	private static String getVersionFromAscii(final byte[] data) {
		Log2.log(3, false, TAG, "getVeriosnFromAscii");
		// Builds the revision from body byte 3 onward: each byte's two-digit hex text is passed to
		// PacketUtil.parseRadix with radix 16 and the value is cast to a char. A body of 3 bytes
		// or fewer yields "".
		String version = "";

		if (data != null && data.length > 0) {
			try {
				final StringBuilder sb = new StringBuilder();
				for (int i = 3; i < data.length; i++) {
					final char c = (char) PacketUtil.parseRadix(String.format("%02X", data[i]), 16);
					sb.append(c);
				}
				version = sb.toString();
			} catch (NegativeArraySizeException | NumberFormatException e) {
				version = "";
			}
		}
		return version;
	}

	/**
	 * Gets the barcode payload converted from ASCII
	 *
	 * @param data a byte array to be converted
	 * @return String a string for the payload
	 */
	private static String getBarcodePayload(final byte[] data) {
		Log2.log(3, false, TAG, "getBarcodePayload");
		String tmp = "";
		if (data != null && data.length > 0) {
			try {
				final StringBuilder sb = new StringBuilder();
				// The payload text starts at body byte 4, one char per byte converted as in
				// getVersionFromAscii; byte 3 is kept apart and mapped to the symbology suffix
				// below.
				for (int i = 4; i < data.length; i++) {
					final char c = (char) PacketUtil.parseRadix(String.format("%02X", data[i]), 16);
					sb.append(c);
				}

				// symbology id process
				tmp = sb.append(";sym:" + PacketUtil.mapSymbology(data[3] & 0xFF)).toString();
			} catch (NegativeArraySizeException | NumberFormatException e) {
				tmp = "";
			}
		}
		return tmp;
	}

	/**
	 * Gets supported command converted from ASCII
	 *
	 * @param data a byte array to be converted
	 * @return String supported cmd string
	 */
	private static String getSupportedCommands(final byte[] data) {
		Log2.log(3, false, TAG, "getSupportedCommands");
		String tmp = "";
		if (data != null && data.length > 0) {
			try {
				final StringBuilder sb = new StringBuilder();
				// Lists each byte from body index 7 as two uppercase hex digits plus ';', e.g.
				// 0x0A, 0xF3 gives "0A;F3;"; a body of 7 bytes or fewer yields "".
				for (int i = 7; i < data.length; i++) {
					sb.append(String.format("%02X", data[i] & 0xFF) + ";");
				}
				tmp = sb.toString();
			} catch (NegativeArraySizeException | NumberFormatException e) {
				tmp = "";
			}
		}
		return tmp;
	}

	/**
	 * Gets the request parameter starting at the given index
	 *
	 * @param data a byte array to be converted
	 * @param idx index to start parsing
	 * @return int index after the parameter
	 */
	private int getParam(final byte[] data, int idx) {
		Log2.log(3, false, TAG, "getParam");
		// The byte at idx, counted as part of the number, decides its width: 0xF8 starts a 3-byte
		// number, any other 0xFX a 2-byte one, anything else a single byte. For example F8 01 02
		// gives 16253186, F0 05 gives 61445 and 05 gives 5.
		if ((data[idx] & 0xF0) == 0xF0) {
			if ((data[idx] & 0x0F) == 0x08) {
				// 0xF8nnnnnn
				Log2.log(3, false, TAG, "getParam F8");
				requestParam = (data[idx++] & 0x000000FF) * 256 * 256;
				requestParam += (data[idx++] & 0x000000FF) * 256;
				requestParam += (data[idx++] & 0x000000FF);
			} else {
				// 0xFXnn
				Log2.log(3, false, TAG, "getParam FX");
				requestParam = (data[idx++] & 0x000000FF) * 256;
				requestParam += (data[idx++] & 0x000000FF);
			}
		} else {
			// 0xnn
			Log2.log(3, false, TAG, "getParam XX");
			requestParam = (data[idx++] & 0x000000FF);
		}
		// Index just past the number, for callers that continue walking from there.
		return idx;
	}

	/**
	 * Parses a byte array and builds internal properties
	 *
	 * @param data a byte array to be parsed
	 * @return byte[] rawData except for IF header
	 */
	private byte[] parseParamData(final byte[] data) {
		Log2.log(3, false, TAG, "parseParamData");
		byte[] rawData = null;

		if (data != null && data.length > 0) {
			// Copy of everything after body byte 3; parseBarcodeData ignores this return value and
			// uses only the fields set here.
			rawData = new byte[data.length - 4];
			System.arraycopy(data, 4,
					rawData, 0, rawData.length);

			// Walks the parameter list from body byte 4; requestParam and requestParamData keep
			// only the last pair decoded. Running past the end throws, and parseBarcodeData
			// catches that as type 0.
			int idx = 4;
			while (idx < data.length) {
				if ((data[idx] & 0xF0) == 0xF0) {
					if ((data[idx] & 0x0F) == 0x03) {
						// 0xF3
						Log2.log(3, false, TAG, "parseParamData F3");
						// Marker 0xF3: the parameter number follows, then two bytes that are
						// skipped without being stored.
						idx = getParam(data, ++idx);
						idx++;
						idx++;
					} else if ((data[idx] & 0x0F) == 0x04) {
						// 0xF4
						Log2.log(3, false, TAG, "parseParamData F4");
						idx = getParam(data, ++idx);
						requestParamData = (data[idx++] & 0x000000FF) * 256;
						requestParamData += data[idx++] & 0x000000FF;
					} else if ((data[idx] & 0x0F) == 0x06) {
						// 0xF6
						Log2.log(3, false, TAG, "parseParamData F6");
						idx = getParam(data, ++idx);
						idx++;
						idx++;
					} else if ((data[idx] & 0x0F) == 0x07) {
						// 0xF7
						Log2.log(3, false, TAG, "parseParamData F7");
						idx = getParam(data, ++idx);
						idx++;
						idx++;
						idx++;
						idx++;
					} else {
						// 0xFX
						Log2.log(3, false, TAG, "parseParamData FX");
						idx = getParam(data, idx);
						requestParamData = data[idx] & 0x000000FF;
						idx++;
					}
				} else {
					// 0xnn
					Log2.log(3, false, TAG, "parseParamData XX");
					// A plain entry is a parameter number followed by one data byte, e.g. 05 01
					// gives parameter 5 with data 1.
					idx = getParam(data, idx);
					requestParamData = data[idx] & 0x000000FF;
					idx++;
				}
			}

		}

		return rawData;
	}
}
