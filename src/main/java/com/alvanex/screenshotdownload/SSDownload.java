/*
 * Gives Unity the public Pictures directory path and asks the Android media scanner to index a
 * saved JPEG, then tells the Unity object "ScreenShotHelper" by calling its
 * "OnFinishDownloadToAlbum" method once the scan ends. scanMedia posts the scan to the UI thread
 * of UnityPlayer.currentActivity, and the completion listener on the shared instance posts the
 * Unity message back on that thread.
 */
package com.alvanex.screenshotdownload;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

public class SSDownload
{
    /**
     * Shared instance, so the static scanMedia can hand the scanner this instance's listener
     * field.
     */
    private static final SSDownload mSSDownload = new SSDownload();

    protected UnityPlayer mUnityPlayer;

    public static String getPictureDir()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    }

    public static void scanMedia(String strFilePath)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The MIME type is fixed to image/jpeg whatever file path is passed.
                MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), new String[]{strFilePath}, new String[]{"image/jpeg"}, mSSDownload.mScanSavedFileCompleted);
            }
        });
    }

    private MediaScannerConnection.OnScanCompletedListener mScanSavedFileCompleted = new MediaScannerConnection.OnScanCompletedListener()
    {
        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    UnityPlayer.UnitySendMessage("ScreenShotHelper", "OnFinishDownloadToAlbum", "");
                }
            });
        }
    };
}
