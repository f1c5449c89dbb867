/*
 * Drives firmware updates for a sled device and its RFID module through a Reader opened in the
 * constructor. For a server update it builds URLs of the form server/type/version/file, downloads
 * an info file whose three lines give version, checksum and size, downloads the binary, checks its
 * MD5 against that checksum and hands the file path to the reader. Reader events arrive on
 * UpdateHandler, which forwards progress to registered UpdateReceivers, sets the shared
 * isConnected and isUpdateFinished flags, and wakes threads blocked on connectionLocker or
 * updateLocker. connect() and both update methods block while they wait for those events. The
 * handler runs on the looper of the thread that built this object, so calling them on that same
 * thread would hold back the events that end the wait until it times out.
 */
package com.veldazo.sledfirmwareupdate;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import co.kr.veldazo.sled.Reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpdateManager {

	private static final String TAG = "UpdateManager";

	/**
	 * updateCheck returns these codes and updateStart passes them through. They share one int
	 * return with download codes and reader results.
	 */
	public static final int CHECK_RESULT_SUCCESS = 100;
	public static final int CHECK_RESULT_INVALID_INFO_FILE = 101;
	public static final int CHECK_RESULT_LATEST = 102;
	public static final int CHECK_RESULT_NO_NETWORK = 103;

	/**
	 * updateStart and updateLocal compare reader results against UPDATE_RESULT_SUCCESS, so a
	 * reader call that returns zero counts as accepted.
	 */
	public static final int UPDATE_RESULT_SUCCESS = 0;
	public static final int UPDATE_RESULT_FAIL = 4;
	public static final int UPDATE_RESULT_CHECKSUM_ERROR = 5;
	public static final int UPDATE_RESULT_CONNECT_FAIL = -1001;

	/**
	 * Each name is appended both to the remote path and to the local storage root, so every
	 * download overwrites the previous local file of the same name.
	 */
	public static final String VERSION_LIST_FILE_NAME = "versionlist.txt";
	public static final String FIRMWARE_INFO_FILE_NAME = "firmware_info.txt";
	public static final String FIRMWARE_FILE_NAME = "firmware.bin";
	/**
	 * updateStart picks the reader call with startsWith, so "RFID_BB" and any "RFID_..." type take
	 * the RFID path.
	 */
	public static final String FIRMWARE_TYPE_SD = "RFR";
	public static final String FIRMWARE_TYPE_RFID = "RFID";
	public static final String FIRMWARE_TYPE_RFID_BB = "RFID_BB";
	public static final String FIRMWARE_TYPE_BT = "BT";
	/**
	 * Evaluated once, when the class loads.
	 */
	private static final String SDCARD = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private Object connectionLocker = new Object();
	/**
	 * Written by UpdateHandler and read by connect() after its wait on connectionLocker.
	 */
	private boolean isConnected;

	// 현재 펌웨어 버전 (최초 조회 후 캐시)
	private String mCurrentSledVersion;
	/**
	 * UpdateHandler clears each cache after a successful finish, so the next getter call reads the
	 * new version from the reader.
	 */
	private String mCurrentRFIDVersion;

	/**
	 * Set only by the finish events in UpdateHandler. The update methods read it after waking from
	 * updateLocker.
	 */
	private boolean isUpdateFinished;

	private DownloadUtil downloadUtil;
	/**
	 * Keyed by firmware type. It holds the three info-file lines stored by updateCheck and read by
	 * getCheckedVersion and updateStart.
	 */
	private HashMap<String, List<String>> infoMap;
	private Object updateLocker = new Object();
	private Reader reader;
	private List<UpdateReceiver> receiverList;
	private Context context;
	private Handler handler;

	/**
	 * 480000 ms is 8 minutes for a whole update. 5000 ms is the wait for the wake-up reply.
	 */
	private static final long UPDATE_TIMEOUT = 480000;
	private static final long CONNECTION_TIMEOUT = 5000;

	/**
	 * Line positions inside an info-file entry in infoMap.
	 */
	private static final int INFO_INDEX_VERSION = 0;
	private static final int INFO_INDEX_CHECKSUM = 1;
	private static final int INFO_INDEX_FILESIZE = 2;

	/**
	 * Product codes from RF_GetModProduct that getRFIDModelProduct maps to fixed type names.
	 */
	private static final String RFID_PRODUCT_BB = "4326160";
	private static final String RFID_PRODUCT_IDRO = "5374732";

	public UpdateManager(Context context) {

		this.context = context;
		downloadUtil = DownloadUtil.getInstance(context);

		infoMap = new HashMap<String, List<String>>();
		// The handler is created before Reader.getReader so the reader can post its events to it.
		// The SD_Open result is only logged.
		this.handler = new UpdateHandler();

		reader = Reader.getReader(context, handler);
		int result = reader.SD_Open();

		Log.d(TAG, "SELD Open result = " + result);

		receiverList = new ArrayList<UpdateReceiver>();

		mCurrentSledVersion = null;
		mCurrentRFIDVersion = null;
	}

	/**
	 * SLED와 연결한다.
	 * @return 연결에 성공하면 true
	 */
	public boolean connect() {
		// Reset before waking so that a true left over from an earlier attempt is not counted.
		isConnected = false;
		Log.d(TAG, "Start Wakeup");
		reader.SD_Wakeup();

		synchronized (connectionLocker) {

			try {

				// Woken when UpdateHandler receives arg1 47 under what 1. On timeout or interrupt
				// the flag keeps whatever the handler set, which stays false if no reply came.
				connectionLocker.wait(CONNECTION_TIMEOUT);
			}
			catch(InterruptedException e) {

				e.printStackTrace();
			}
		}

		Log.d(TAG, "Check Wakeup isConnected=" + isConnected);

		if (!isConnected) {
			return false;
		}

		int result = reader.SD_Connect();

		// Both 0 and -10 from SD_Connect are treated as connected.
		if ((result != 0) && (result != -10)) {

			Log.d(TAG, "Connection fail.. result="+result);
			return false;
		}

		return true;
	}

	/*
	BT, RFID, RFR에 버전리스트가 저장된 텍스트 파일을 서버에서 다운로드받는다.
	 */
	public synchronized List<String> getAvailableVersion(String serverAddress, String type) {

		// For example, serverAddress "srv" and type "BT" give "srv/BT/versionlist.txt".
		String remoteUrl = serverAddress + File.separator + type
				+ File.separator + VERSION_LIST_FILE_NAME;
		String localPath = SDCARD + File.separator + VERSION_LIST_FILE_NAME;

		int result = downloadUtil.download(remoteUrl, localPath);
		if (result != DownloadUtil.DOWNLOAD_RESULT_SUCCESS) {
			return null;
		}

		// Returns one entry per line of the downloaded list, or null if the file cannot be read.
		return Utils.readFile(new File(localPath));
	}

	/*
	서버와 통신이 가능한지 먼저 확인후 firmware_info.txt를 다운로드 한다.
	 */
	private int updateCheck(String serverAddress, String type,
			String version) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The network is checked before any download so that being offline yields
		// CHECK_RESULT_NO_NETWORK.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean isAvailableNetwork = ((ni != null) && (ni
				.isConnectedOrConnecting()));

		if (!isAvailableNetwork) {

			return CHECK_RESULT_NO_NETWORK;
		}

		String remoteUrl = serverAddress + File.separator + type
				+ File.separator + version + File.separator
				+ FIRMWARE_INFO_FILE_NAME;
		String localPath = SDCARD + File.separator + FIRMWARE_INFO_FILE_NAME;
		int result;

		result = downloadUtil.download(remoteUrl, localPath);
		if (result != DownloadUtil.DOWNLOAD_RESULT_SUCCESS) {

			// Returns the download's own code, not a CHECK_RESULT value.
			return result;
		}

		File infoFile = new File(localPath);

		if (infoFile.exists()) {

			List<String> info = Utils.readFile(infoFile);

			// The entry is stored only when there are exactly three lines (version, checksum,
			// size), so a malformed file leaves any earlier entry for this type in place.
			if (info.size() == 3) {

				infoMap.put(type, info);

				return CHECK_RESULT_SUCCESS;
			} else {

				return CHECK_RESULT_INVALID_INFO_FILE;
			}
		}

		// Reached when the download reports success but no file exists at the local path.
		return -1;
	}

	public String getCheckedVersion(String type) {

		// Returns null until updateCheck has succeeded for this type.
		List<String> info = infoMap.get(type);

		if ((info != null) && (info.size() == 3)) {

			return info.get(INFO_INDEX_VERSION);
		}

		return null;
	}

	/**
	 * Update start.
	 *
	 * @param serverAddress
	 *            Firmware server address.
	 * @param type
	 *            Firmware type.
	 * @param version
	 *            Firmware version to update.
	 */
	public synchronized int updateStart(String serverAddress, String type, String version) {

		// The steps are: check and store the info file, download the binary, verify its MD5, start
		// the reader update, then wait for the finish event.
		String remoteUrl = serverAddress + File.separator + type
				+ File.separator + version + File.separator + FIRMWARE_FILE_NAME;

		// This also fills infoMap for the type, which the checksum lookup below needs.
		int result = updateCheck(serverAddress, type, version);
		if (result != CHECK_RESULT_SUCCESS) {

			return result;
		}

		File firmwareFile = new File(SDCARD + File.separator + FIRMWARE_FILE_NAME);

		result = downloadUtil.download(remoteUrl, firmwareFile.getAbsolutePath());
		if ((result != DownloadUtil.DOWNLOAD_RESULT_SUCCESS) || !firmwareFile.exists()) {

			return result;
		}

		String checkSum = "";

		try {

			checkSum = infoMap.get(type).get(INFO_INDEX_CHECKSUM);
		}
		catch (Exception e) {

			e.printStackTrace();
		}

		if (!this.isValidate(checkSum, firmwareFile)) {

			return UPDATE_RESULT_CHECKSUM_ERROR;
		}

		// Cleared before the reader call so that only a finish event from this run can set it.
		isUpdateFinished = false;

		result = -1;
		// Any type that starts with neither prefix leaves result at -1, and that value is returned
		// just below.
		if (type.startsWith(FIRMWARE_TYPE_SD)) {

			result = reader.SD_UpdateSLEDFirmware(firmwareFile.getAbsolutePath());
		} else if (type.startsWith(FIRMWARE_TYPE_RFID)) {

			result = reader.RF_UpdateRFIDFirmware(firmwareFile.getAbsolutePath());
		}

		Utils.log(Utils.LV_D, Utils.D, TAG, "Update result = " + result);
		// Update fail.
		if (result != UPDATE_RESULT_SUCCESS) {

			return result;
		}

		// Update waiting for finish.
		synchronized (updateLocker) {

			try {

				// UpdateHandler notifies on arg1 25 for RFID or arg1 50 for the sled.
				updateLocker.wait(UPDATE_TIMEOUT);
			}
			catch (InterruptedException e) {

				e.printStackTrace();
			}
		}

		// Here result is always success, so the outcome depends only on the flag: 0 if finished,
		// otherwise UPDATE_RESULT_FAIL for a timeout, an interrupt or a finish reported with arg2
		// -1.
		if (isUpdateFinished && result == UPDATE_RESULT_SUCCESS) {

			return UPDATE_RESULT_SUCCESS;
		} else {

			if(!isUpdateFinished) {

				return UPDATE_RESULT_FAIL;
			}

			return result;
		}
	}

	/**
	 * Update start.
	 *
	 * @param localPath
	 *            Local file path in device.
	 */
	public synchronized int updateLocal(String localPath) {

		// Sends the given file straight to the sled update, with no download and no checksum
		// check, then waits exactly as updateStart does.
		isUpdateFinished = false;
		int result = reader.SD_UpdateSLEDFirmware(localPath);

		Utils.log(Utils.LV_D, Utils.D, TAG, "Update result = " + result);

		// Update fail.
		if (result != UPDATE_RESULT_SUCCESS) {

			return result;
		}

		// Update waiting for finish.
		synchronized (updateLocker) {

			try {

				updateLocker.wait(UPDATE_TIMEOUT);
			}
			catch (InterruptedException e) {

				e.printStackTrace();
			}
		}

		if (isUpdateFinished && result == UPDATE_RESULT_SUCCESS) {

			return UPDATE_RESULT_SUCCESS;
		} else {

			if(!isUpdateFinished) {

				return UPDATE_RESULT_FAIL;
			}

			return result;
		}

	}

	/*
	파일의 MD5 체크섬 해쉬를 구하고 firmware_info.txt에 있는 체크섬 값과
	비교한다.
	 */
	private boolean isValidate(String checkSum, File file) {

		// Trimmed so that surrounding whitespace from the info-file line does not break the
		// comparison.
		checkSum = checkSum.trim();

		boolean result = true;
		MessageDigest digest = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(file);
			digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int len;

			// Reads in 1024-byte chunks, so the whole firmware file is never held in memory.
			while ((len = fis.read(buffer)) != -1) {

				digest.update(buffer, 0, len);
			}
		}
		catch (Exception e) {

			e.printStackTrace();
			// Any failure to open the file, look up MD5 or read the data makes validation fail.
			result = false;
		}
		finally {

			if (fis != null) {

				try {

					fis.close();
				}
				catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		if (!result) {

			return result;
		}

		if (digest == null) {

			return false;
		}

		byte[] byteArray = digest.digest();
		StringBuffer stringBuffer = new StringBuffer("");

		for (int i = 0; i < byteArray.length; i++) {

			// Adding 256 forces three hex digits and substring(1) drops the leading one. For
			// example, byte 0x0A gives 266, which is "10a", which becomes "0a".
			stringBuffer.append(Integer.toString(
					(byteArray[i] & 255) + 256, 16).substring(1));
		}

		// The comparison ignores case, so an upper-case checksum in the info file still matches
		// the lower-case hex.
		if (checkSum.equalsIgnoreCase(stringBuffer.toString())) {

			return true;
		} else {

			return false;
		}
	}

	public void registerProgressReceiver(UpdateReceiver receiver) {

		// There is no duplicate check, so a receiver registered twice receives every event twice.
		receiverList.add(receiver);
	}

	/*
	SLED에 현재 설치되어있는 펌웨어 버전을 조회한다.
	 */
	public synchronized String getSDVersion() {

		// Cached after the first non-null reply. A null reply is not cached, so the next call asks
		// the reader again.
		if(mCurrentSledVersion == null) {

			mCurrentSledVersion = reader.SD_GetVersion();
		}

		return mCurrentSledVersion;
	}

	public synchronized String getRFIDVersion() {

		if(mCurrentRFIDVersion == null) {

			mCurrentRFIDVersion = reader.RF_GetRFIDVersion();
		}

		return mCurrentRFIDVersion;
	}

	public synchronized String getRFIDModelProduct() {

		String moduleProduct;
		// Stays "RFID" if the reader call throws. An unknown code X maps to "RFID_X", which
		// updateStart routes to the RFID path through its prefix check.
		String moduleProductString = FIRMWARE_TYPE_RFID;

		try {

			moduleProduct = reader.RF_GetModProduct();

			if (moduleProduct.equals(RFID_PRODUCT_IDRO)) {

				moduleProductString = FIRMWARE_TYPE_RFID;
			}
			else if (moduleProduct.equals(RFID_PRODUCT_BB)) {

				moduleProductString = FIRMWARE_TYPE_RFID_BB;
			}
			else {

				moduleProductString = String.format("%s_%s", FIRMWARE_TYPE_RFID, moduleProduct);
			}

			Log.d(TAG, String.format("RF_GetModProduct=%s, type=%s",
					moduleProduct, moduleProductString));
		}
		catch (Exception e) {

			Log.w(TAG, "RF_GetModProduct not exists:" + e.getMessage());
		}

		return moduleProductString;
	}

	/*
	리더와 연결을 끊는다.
	 */
	public void closeConnection() {

		reader.SD_Close();
	}

	public void deleteFiles() {

		// Removes the three fixed download files. Delete results are ignored.
		File firmware = new File(SDCARD + File.separator + FIRMWARE_FILE_NAME);
		File info = new File(SDCARD + File.separator + FIRMWARE_INFO_FILE_NAME);
		File versionList = new File(SDCARD + File.separator
				+ VERSION_LIST_FILE_NAME);

		if (firmware.exists()) {

			firmware.delete();
		}
		if (info.exists()) {

			info.delete();
		}
		if (versionList.exists()) {

			versionList.delete();
		}
	}

	public final void runOnUiThread(Runnable action) {

		// Runs the action on the looper of the thread that constructed this manager.
		handler.post(action);
	}

	/**
	 * Under what 0 it handles RFID-module events and under what 1 sled events. Receivers get -1
	 * for prepare, 0 to 100 for progress and 101 for finish, each with a maximum of 100.
	 */
	private class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			Log.d(TAG, "UpdateHandler msg.what=" + msg.what + " msg.arg1=" + msg.arg1 + " msg.arg2=" + msg.arg2);
			switch (msg.what) {
				case 0: {
					if (msg.arg1 == 23) {
						// Prepare
						for (UpdateReceiver r : receiverList) {
							r.onRFProgress(-1, 100);
						}
					}
					else if (msg.arg1 == 24) {
						// Update progress.
						final int progress = msg.arg2;
						for (UpdateReceiver r : receiverList) {
							r.onRFProgress(progress, 100);
						}

					}
					else if (msg.arg1 == 25) {
						// Update finish. (-1: fail)
						if (msg.arg2 == -1) {
							// The flag is set before notifyAll so that the woken update method
							// reads the final state.
							isUpdateFinished = false;
						} else {
							isUpdateFinished = true;
							mCurrentRFIDVersion = null;
						}

						synchronized (updateLocker) {
							updateLocker.notifyAll();
						}

						for (UpdateReceiver r : receiverList) {
							r.onRFProgress(101, 100);
						}
					}
				} break;
				// SLED MODULE
				case 1: {
					// This reply ends connect()'s wait, and arg2 0 marks success.
					if (msg.arg1 == 47) {	// connection success or fail
						if (msg.arg2 == 0) {
							isConnected = true;
						} else {
							isConnected = false;

						}

						synchronized (connectionLocker) {
							connectionLocker.notifyAll();
						}
					} else if (msg.arg1 == 51) {	// connection error
						// Clears the flag without notifying, so a waiting connect() keeps waiting
						// until its timeout or until an arg1 47 reply arrives.
						isConnected = false;
					}

					if (msg.arg1 == 48) {		// update prepare
						for (UpdateReceiver r : receiverList) {

							r.onProgress(-1, 100);
						}
					}
					else if (msg.arg1 == 49) {	// update progress
						final int progress = msg.arg2;

						for (UpdateReceiver r : receiverList) {

							r.onProgress(progress, 100);
						}

						// 경과 퍼센트를 브로드캐스트한다.
						Intent i = new Intent(IntentReceiver.INTENT_ACTION_PRGS);
						i.putExtra(IntentReceiver.INTENT_DATA_SLED_PRGS, progress);
						context.sendBroadcast(i);
					}
					else if (msg.arg1 == 50) {	// update finish (-1: fail)
						// Unlike the RFID branch, receivers hear about the finish before the flag
						// is set and the waiting thread is woken.
						for (UpdateReceiver r : receiverList) {

							r.onProgress(101, 100);
						}

						synchronized (updateLocker) {

							// The flag is updated under the same lock that the waiting thread
							// uses.
							if (msg.arg2 == -1) {

								isUpdateFinished = false;
							} else {

								isUpdateFinished = true;
								mCurrentSledVersion = null;
							}

							updateLocker.notifyAll();
						}
					}
				} break;
				default: {

				} break;
			}

		}
	}

	private boolean isNewRFIDVersion(int major) {
		String rfidVersion = getRFIDVersion();

		try {
			// The whole version string must parse as an int. Text that is not a number, or null,
			// makes the result false.
			if (Integer.parseInt(rfidVersion) < major) {

				return true;
			}
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return false;
	}

	private boolean isNewSDVersion(int major) {

		// Check SLED Version.
		String sledVersion = getSDVersion();

		if (sledVersion == null || (sledVersion != null && sledVersion.length() < 15)) {

			return false;
		}

		// For example, a version "ABCDEFG00000123xyz" is cut to 15 characters, and characters 7 to
		// 14, "00000123", parse to 123.
		sledVersion = sledVersion.substring(0, 15);

		try {

			int sledMajor = Integer.parseInt(sledVersion.substring(7, sledVersion.length()));

			if (sledMajor < major) {

				return true;
			}
		}
		catch (NumberFormatException e) {

			Utils.log(Utils.LV_E, Utils.D, TAG, "NumberFormatException");
			return false;
		}

		return false;
	}
}
