/*
 * Static helpers for the updater: level-filtered logging, recursive deletion, path joining,
 * toasts, byte-by-byte file copy, and line-by-line text reading that UpdateManager uses to parse
 * downloaded files.
 */
package com.veldazo.sledfirmwareupdate;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Callers pass this as the debug argument to log. If it were false, those calls would print
     * nothing.
     */
    public static final boolean D = true;
    /**
     * A master switch that log checks before the per-call debug flag.
     */
    private static final boolean ALL_DEBUG_SWITCH = true;

    // Log Level :: 로그 레벨
    public static final int LV_E = 0;    // 에러
    public static final int LV_W = 1;    // 경고
    public static final int LV_I = 2;    // 정보
    public static final int LV_D = 3;    // 디버깅

    private static final String TAG = (Utils.class.getSimpleName());

    /**
     * A level outside 0 to 3 prints nothing.
     */
    public static void log(int level, boolean debug, String tag, String logString) {

        if (!ALL_DEBUG_SWITCH) return;
        if (!debug) return;

        // Log :: 로그
        switch (level) {
            case Utils.LV_E:
                Log.e(tag, logString);
                break;

            case Utils.LV_W:
                Log.w(tag, logString);
                break;

            case Utils.LV_I:
                Log.i(tag, logString);
                break;

            case Utils.LV_D:
                Log.d(tag, logString);
                break;
        }
    }

    /**
     * Children are deleted before their directory, since a directory must be empty to be removed.
     * A missing path does nothing, and failed deletes are ignored.
     */
    public static void deleteRecursive(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursive(f.getAbsolutePath());
                }
            }
        }
        file.delete();
    }

    public static String makePath(String path1, String path2) {
        // Adds a separator only when one is missing, so both "a/" with "b" and "a" with "b" give
        // "a/b".
        return path1.endsWith(File.separator) ? path1 + path2 : path1
                + File.separator + path2;
    }

    public static void toast(Context context, String toastMsg) {
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

    }

    public static boolean fileCopy(String inFilePath, String outFilePath) {

        log(LV_I, D, TAG, "fileCopy");

        // Try-with-resources closes both streams even when a read or write fails.
        try (FileInputStream fis = new FileInputStream(inFilePath);
             FileOutputStream fos = new FileOutputStream(outFilePath)) {

            int readCount = 0;
            byte[] buffer = new byte[1024];

            log(LV_D, D, TAG, "copying");

            while ((readCount = fis.read(buffer, 0, 1024)) != -1) {
                fos.write(buffer, 0, readCount);
            }

            log(LV_D, D, TAG, "................~~~~~");
        } catch (IOException e) {
            e.printStackTrace();
            // Returns false on any I/O error, and a partly written output file may remain.
            return false;
        }

        return true;
    }

	/**
	 * Returns the lines without their terminators, an empty list for an empty file, and null if
	 * the file cannot be opened or read.
	 */
	public static List<String> readFile(File f) {

        log(LV_I, D, TAG, "readFile");

		List<String> contentList = new ArrayList<String>();
		BufferedReader br = null;
		
		try {

			br = new BufferedReader(new FileReader(f));
			String temp;
			
			while ((temp = br.readLine()) != null) {

				contentList.add(temp);
			}
		} 
		catch (FileNotFoundException e) {

			e.printStackTrace();
			return null;
		}
		catch (IOException e) {

			e.printStackTrace();
			return null;
		} 
		finally {
			
			// Closed in finally so the reader is released even on the early null returns.
			if (br != null) {

				try {

					br.close();
				}
				catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		return contentList;
	}
}
