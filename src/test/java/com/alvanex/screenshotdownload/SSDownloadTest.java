/*
 * Tests SSDownload's picture directory and media scan under Robolectric. CompletingMediaScanner
 * completes each scan, so the message to Unity can be counted.
 */
package com.alvanex.screenshotdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompletingMediaScanner.class)
public class SSDownloadTest
{
    @Test
    public void pictureDirIsThePublicPicturesFolder()
    {
        // The expected value comes from the platform's public Pictures directory, so the test
        // holds whatever external storage root Robolectric uses.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                SSDownload.getPictureDir());
    }

    @Test
    public void scanIndexesEachFileAsJpegAndTellsUnity()
    {
        // A real activity is set as Unity's current activity before any scan, as a running game
        // would have it.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        String dir = SSDownload.getPictureDir();

        SSDownload.scanMedia(dir + "/shot1.png");
        SSDownload.scanMedia(dir + "/shot2.png");
        // Runs the main looper's pending work so that anything posted there finishes before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new HashSet<>(Arrays.asList(dir + "/shot1.png", dir + "/shot2.png")),
                ShadowMediaScannerConnection.getSavedPaths());
        // Both files end in .png, yet the only MIME type recorded is image/jpeg, a set of one.
        assertEquals(new HashSet<>(Arrays.asList("image/jpeg")), ShadowMediaScannerConnection.getSavedMimeTypes());
        // Each scan must log exactly one Unity message to this method with an empty argument. Two
        // scans give a count of 2.
        assertEquals(2, ShadowLog.getLogsForTag("Unity").stream()
                .filter(log -> log.msg.equals("ScreenShotHelper.OnFinishDownloadToAlbum: ")).count());
    }
}
