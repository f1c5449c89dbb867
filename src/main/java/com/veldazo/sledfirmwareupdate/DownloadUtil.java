/*
 * Downloads a file over HTTP or HTTPS into local storage through one shared instance.
 * download(url) takes the last path segment of the URL as the file name and hands a path under the
 * external storage root to download(url, filepath). That method recreates the target file, opens
 * it for random access, requests the body with a Range header and writes it in 4 KB reads. The
 * connection, input stream and file handle are kept in fields, so close() can release whichever
 * are open; the finally block and each early failure call it. A successful run records the target
 * path for getFileName.
 */
package com.veldazo.sledfirmwareupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DownloadUtil {

    private static final String TAG = "DownloadUtil";

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static DownloadUtil mInstance;

    private HttpURLConnection mConnection;
    private RandomAccessFile mRandomAccessFile;
    private InputStream mInputStream;
    private String mFilePath;
    private Object locker = new Object();
    private ConnectivityManager connectivityManager;
    private boolean isConnected;
    private Context context;
    /**
     * Path of the public Downloads directory, computed once when the class loads.
     */
    public static final String DOWNLOAD_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    private static final int BUFFER_SIZE = 4096;
    private static final int DEFAULT_TIMEOUT = 30000;

    public static final int DOWNLOAD_RESULT_FAIL = -1;
    public static final int DOWNLOAD_RESULT_NETWORK_ERROR = -2;
    public static final int DOWNLOAD_RESULT_SUCCESS = 100;

    private DownloadUtil(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized DownloadUtil getInstance(Context context) {
        // getInstance is synchronized, so two concurrent first calls cannot create two instances.
        if (mInstance == null) {
            mInstance = new DownloadUtil(context);
        }
        return mInstance;
    }

    public int download(String url)
    {
        List<String> pathSegments = Uri.parse(url).getPathSegments();
        if(pathSegments == null || pathSegments.size() == 0)
        {
            return DOWNLOAD_RESULT_FAIL;
        }

        String fileName = pathSegments.get(pathSegments.size() - 1);

        // Saves to the root of external storage, not to DOWNLOAD_DIRECTORY.
        return download(url, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName);
    }


    /**
     * Synchronized on the instance, so downloads through getInstance run one at a time and don't
     * overwrite each other's connection and file fields. Returns DOWNLOAD_RESULT_SUCCESS or
     * DOWNLOAD_RESULT_FAIL.
     */
    public synchronized int download(String url, String filepath) {

        File target = new File(filepath);

        // Any existing file is removed first, so each call starts from an empty file.
        if(target.exists())
        {
            target.delete();
        }

        if (!target.exists()) {
            try {
                // Creates missing parent directories; if the file still can't be created, the call
                // fails.
                target.getParentFile().mkdirs();
                if (!target.createNewFile())
                {
                    // These early exits sit outside the try/finally below, so they call close()
                    // themselves.
                    close();
                    return DOWNLOAD_RESULT_FAIL;
                }
            }
            catch (IOException e) {
                close();
                return DOWNLOAD_RESULT_FAIL;
            }
        }
        int nRead = 0;
        byte[] buf = new byte[BUFFER_SIZE];
        long offset = 0;
        try {
            mRandomAccessFile = new RandomAccessFile(target.getAbsolutePath(), "rw");
            {
                // The file was just recreated, so its length and this offset are 0, and the Range
                // header below asks for the whole body.
                offset = mRandomAccessFile.length();
                mRandomAccessFile.seek(offset);
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException");
            close();
            return DOWNLOAD_RESULT_FAIL;
        } catch (IOException e) {
            Log.d(TAG, "IOException");
            close();
            return DOWNLOAD_RESULT_FAIL;
        }

        long totalBytes = 0;
        long totalKBytes = 0;
        URL fileUrl = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException");
            close();
            return DOWNLOAD_RESULT_FAIL;
        }
        try {
            // Sets a process-wide system property that stops connections from being kept alive for
            // reuse.
            System.setProperty("http.keepAlive", "false");
            if (url.startsWith("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) fileUrl.openConnection();
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Delegates to the platform's default hostname verifier.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
                mConnection = conn;
            } else {
                mConnection = (HttpURLConnection) fileUrl.openConnection();
            }
            if (mConnection != null) {
                // Asks for the body without content encoding, so content-length counts the bytes
                // actually written.
                mConnection.setRequestProperty("Accept-Encoding", "identity");
                mConnection.setRequestProperty("Range", "bytes=" + String.valueOf(offset) + "-");
                mConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                mConnection.setReadTimeout(DEFAULT_TIMEOUT);
                mConnection.setDoOutput(false);
                mConnection.connect();
                if (mConnection != null) {
                    long remain = 0;
                    try {
                        // content-length is to get this file's size
                        remain = Long.parseLong(mConnection.getHeaderField("content-length"));
                    } catch (Exception e) {
                        // A missing or non-numeric header makes parseLong throw and the download
                        // fails; the finally block still closes the resources.
                        Log.d(TAG, "Remain Exception");
                        return DOWNLOAD_RESULT_FAIL;
                    }
                    totalBytes = remain + offset; // Total length in bytes
                    totalKBytes = totalBytes / 1024;
                    // With offset 0, this case means the server reported a length of 0. Nothing is
                    // read, and the empty file counts as success.
                    if (offset == totalBytes) {
                        // The file already has the full length, there is no need to download
                    }
                    else if (offset < totalBytes) {
                        mInputStream = mConnection.getInputStream();
                        if (mInputStream != null) {
                            long totalCurrentLen = 0;
                            try {
                                // Copies until end of stream, appending each read at the file's
                                // current position.
                                while ((nRead = mInputStream.read(buf)) != -1) {
                                    if (mRandomAccessFile != null) {
                                        mRandomAccessFile.write(buf, 0, nRead);
                                        totalCurrentLen = mRandomAccessFile.length() / 1024;
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return DOWNLOAD_RESULT_FAIL;
                            }
                        }
                        else
                            return DOWNLOAD_RESULT_FAIL;
                    }
                    else
                    {
                        // Reached only when content-length is negative, which makes the total
                        // smaller than the offset.
                        return DOWNLOAD_RESULT_FAIL;
                    }
                }
                else
                {
                    Log.d(TAG, "HttpUrlConnection NULL1");
                    return DOWNLOAD_RESULT_FAIL;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return DOWNLOAD_RESULT_FAIL;
        }
        finally {
            // Release the resources
            close();
        }

        // Only a successful run updates the recorded path; failures leave the previous value.
        mFilePath = target.getAbsolutePath();
        return DOWNLOAD_RESULT_SUCCESS;
    }

    /**
     * Closes each open resource, ignores close errors and clears each field, so a second call does
     * nothing.
     */
    public void close() {
        // Release the resources
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            }
            mInputStream = null;
        }
        if (mRandomAccessFile != null) {
            try {
                mRandomAccessFile.close();
            } catch (IOException e) {
            }
            mRandomAccessFile = null;
        }
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * Path of the last successful download, or null if none has succeeded on this instance.
     */
    public String getFileName()
    {
        return mFilePath;
    }

    public boolean checkConnection()
    {
        // True only when there is an active network and it reports itself connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
