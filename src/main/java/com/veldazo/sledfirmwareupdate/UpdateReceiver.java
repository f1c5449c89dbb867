/*
 * Callbacks for sled and RFID update progress from UpdateManager.
 */
package com.veldazo.sledfirmwareupdate;

public interface UpdateReceiver {
	public void onProgress(int progressCode, int progressMax);

	void onRFProgress(int progressCode, int progressMax);
}
