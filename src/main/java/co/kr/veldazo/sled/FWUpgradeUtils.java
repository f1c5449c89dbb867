/*
 * Drives a firmware upgrade through one shared ReaderBase in three calls that must come in order.
 * prepare reads the whole file and checks its trailing 15-byte descriptor, optionally
 * refusing older or equal versions. It then sends a start block carrying a byte-sum checksum.
 * upload resends the file in 128-byte blocks and dispatches progress messages, and
 * finish sends the closing command. prepare sets isRfr900, which later decides whether
 * the descriptor is left out of the upload, and the encrypted flag selects a separate set of
 * command bytes and progress code for every step.
 */
package co.kr.veldazo.sled;

import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

//------------------------------------------------------------------------------
// CLASS: FWUpgradeUtils
//------------------------------------------------------------------------------

/**
 * Class for the utility of fw upgrade
 */
class FWUpgradeUtils {

	private static final String TAG = FWUpgradeUtils.class.getSimpleName();

	private ReaderBase protocol; // to communicate with reader
	private String deviceInfo; // version information of the reader
	private String fileInfo; // version information of the fw file
	private boolean isRfr900; // whether the fw file carries an RFR900 product descriptor
	private boolean checkVersion; // version check flag
	private boolean encrypted;
	private int deviceVersion;
	private int fileVersion;

	/**
	 * Constructor
	 *
	 * @param protocol      ReaderBase class for communication
	 * @param info          version information of the reader
	 * @param checkVersion  version check flag
	 * @param encrypted     application encryption flag
	 */
	public FWUpgradeUtils(final ReaderBase protocol, final String info, final boolean checkVersion, final boolean encrypted) {
		Log2.log(3, false, TAG, "FWUpgradeUtils");

		// With a null protocol every field stays unset, so checkInterface makes each public call
		// return false.
		if (protocol == null) {
			Log2.log(0, true, TAG, "protocol is null");
			return;
		}
		this.protocol = protocol;
		this.deviceInfo = info;
		// Only the first 15 characters of the reader info are kept, matching the 15-byte
		// descriptor read from the file; a shorter string throws StringIndexOutOfBoundsException
		// here.
		deviceInfo = deviceInfo.substring(0,
				15);
		isRfr900 = false;
		this.checkVersion = checkVersion;
		this.encrypted = encrypted;
	}

	/**
	 * To check communication interface
	 *
	 * @return boolean true or false
	 */
	private boolean checkInterface() {
		Log2.log(3, false, TAG, "checkInterface");

		return protocol != null;
	}

	/**
	 * Converts the product descriptor bytes to a string
	 *
	 * @param data to be converted
	 * @return String A converted string
	 */
	private static String descriptorToString(final byte[] data) {
		// Turns exactly the first 15 bytes into characters, each through its two-digit hex text
		// and PacketUtil.parseRadix with radix 16; the array must hold at least 15 bytes.
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 15; i++) {
			final char c = (char) PacketUtil.parseRadix(String.format("%02X", data[i]), 16);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Notifies the ready of firmware upgrade to read
	 *
	 * @param fwFilePath file path of fw file
	 * @return boolean true or false
	 */
	public final boolean prepare(final String fwFilePath) {
		Log2.log(3, false, TAG, "upgradeFWBegin");
		boolean ret = false;

		if (!checkInterface())
			return ret;

		final File fwFile = new File(fwFilePath);
		byte[] fileData;
		if (fwFile.exists()) {
			fileData = new byte[(int) fwFile.length()];
		} else {
			return ret;
		}

		try (InputStream inputStream = new FileInputStream(fwFile)) {
			inputStream.read(fileData);
		} catch (final Exception e) {
			e.printStackTrace();
			return ret;
		}

		int fileLength;
		long checkSum; // total checksum of firmware file

		// prepare fw update
		byte[] info = new byte[15];
		// The product descriptor is the file's last 15 bytes.
		System.arraycopy(
				fileData,
				fileData.length
						- 15,
				info, 0,
				15);
		fileInfo = descriptorToString(info);

		if (fileInfo.contains("RFR900-")) {
			isRfr900 = true;
			if (checkVersion) {
				// Both versions are the characters after the 7-character "RFR900-" prefix, e.g.
				// "RFR900-00012345" gives 12345; the upgrade is refused when the reader's number
				// is equal or higher.
				deviceVersion = Integer.parseInt(deviceInfo
						.substring(
								7,
								deviceInfo.length()));
				fileVersion = Integer.parseInt(fileInfo
						.substring(
								7,
								fileInfo.length()));
				if (deviceVersion >= fileVersion) {
					// the reader already has the same or a newer version
					return ret;
				}
			}

			// For descriptor-carrying files the checksum covers every byte except the trailing 15;
			// other files are summed whole. Bytes are added unsigned into a long.
			fileLength = fileData.length
					- 15;
			checkSum = 0;
			for (int i = 0; i < fileLength; ++i) {
				checkSum += (fileData[i] & 0xFF);
			}
		} else {
			isRfr900 = false;
			// calculate the check sum of whole image
			checkSum = 0; // checksum is 4 bytes, but, use 8 bytes here, to
							// check overflow
			for (final byte b : fileData) {
				checkSum += (b & 0xFF);
			}
		}

		// check sum of whole image is 32bit length
		final byte[] dataBytes = PacketUtil.hexToBytes(Long.toHexString(checkSum));

		byte[] buffer;
		if (encrypted) {
			buffer = new byte[] {
					(byte) 0xF4,
					0x00, 0x00, 0x00, 0x00 };
		} else {
			buffer = new byte[] {
					(byte) 0xF1,
					0x00, 0x00, 0x00, 0x00 };
		}

		// append checkSum to buffer
		for (int i = 0; i < dataBytes.length; i++) {
			// Copies the checksum bytes right-aligned into buffer[1..4], the last byte at index 4;
			// positions not reached keep their 0 padding after the command byte.
			buffer[4 - i] = dataBytes[dataBytes.length - 1 - i];
		}
		int result = protocol.sdUpdateFirmwareBegin(buffer);
		if (result == 0) {
			ret = true; // success!
		}

		return ret;
	}

	/**
	 * Notifies the completion of firmware upgrade to read
	 *
	 * @return boolean true or false
	 */
	public final boolean finish() {
		Log2.log(3, false, TAG, "upgradeFWEnd");
		boolean ret = false;

		if (!checkInterface())
			return ret;

		byte[] buffer;

		// The end command is one byte, 0xF6 when encrypted and 0xF3 otherwise; only a 0 reply
		// counts as success.
		if (encrypted) {
			buffer = new byte[] { (byte) 0xF6 };
		} else {
			buffer = new byte[] { (byte) 0xF3 };
		}

		int result = protocol.sdUpdateFirmwareEnd(buffer);
		if (result == 0) {
			ret = true; // success!
		}

		return ret;
	}

	/**
	 * Sends the firmware for upgrade to read
	 *
	 * @param fwFilePath file path of fw file
	 * @return boolean true or false
	 */
	public final boolean upload(final String fwFilePath) {
		Log2.log(3, false, TAG, "upgradeFW");
		boolean ret = false;

		if (!checkInterface())
			return ret;

		int fileLength;
		File fwFile;
		byte[] fileData;

		// set file to upgrade
		try {
			fwFile = new File(fwFilePath);
			if (fwFile.exists()) {
				// isRfr900 comes from the preceding prepare call, so the descriptor is
				// excluded from the upload only after that call has run.
				if (isRfr900) {
					fileLength = (int) fwFile.length() - 15;
				} else {
					fileLength = (int) fwFile.length();
				}
				fileData = new byte[fileLength];
			} else {
				return ret;
			}

			try (InputStream inputStream = new FileInputStream(fwFile)) {
				inputStream.read(fileData);
			}
		} catch (final Exception e) {
			Log2.log(0,
					true,
					TAG,
					"Exception = "
							+ e.toString());
			return ret;
		}

		// send the data to the reader in 128bytes format
		if (fileLength <= 0) {
			return ret;
		}

		byte[] msg = new byte[128 + 1];
		// calculate total push count for calculating %
		int totalPost = fileLength / 128;
		if (fileLength % 128 > 0) {
			totalPost++;
		}

		int currentPost = 0;
		// One Message is reused for every progress report; what is 31 for encrypted uploads and 4
		// otherwise.
		final Message msg2 = new Message();
		if (encrypted) {
			msg2.what = 31;
		} else {
			msg2.what = 4;
		}

		while (fileLength > 0) {
			int dataLength;

			if (fileLength < 128) {
				dataLength = fileLength;
				// The final short block gets a buffer sized to its data plus the leading command
				// byte.
				msg = new byte[dataLength + 1];
				// no any data left after this time
				fileLength = fileLength - dataLength;
			} else {
				dataLength = 128;
				fileLength -= 128;
			}

			// The offset is derived from the count of blocks already accepted, so blocks go out
			// strictly in file order.
			final int startPos = currentPost * 128;

			// prepare data block to be sent
			if (encrypted) {
				msg[0] = (byte) 0xF5;
			} else {
				msg[0] = (byte) 0xF2;
			}
			System.arraycopy(fileData, startPos, msg,
					1, dataLength);

			final int result = protocol.sdUpdateFirmware(msg);
			if (result == 0) {
				// notify progress to up layer
				currentPost++;
				// Percent done, e.g. 3 of 8 blocks gives 37.
				msg2.arg1 = (int) (((double) currentPost / totalPost) * 100);

				// Reports every 12 blocks and again at 100 percent, so a 1000-byte file reports
				// only once, at the end.
				if (currentPost % 12 == 0 || msg2.arg1 == 100) { // 12*128 =1536
					protocol.dispatchMessage(msg2);
				}
			} else {
				// Any rejected block stops the upload with false and sends no end command.
				return ret;
			}
		}

		return true;
	}
}
