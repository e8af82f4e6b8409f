/*
 * Stands in for MediaScannerConnection.scanFile under Robolectric. Each scan is recorded as
 * Robolectric's shadow does it, then completed at once, so code that waits for the scan callback
 * runs to its end inside a test.
 */
package com.alvanex.screenshotdownload;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/**
 * Plays the OS's media scanner: Robolectric's records a scan, and this one also completes it.
 */
@Implements(MediaScannerConnection.class)
public class CompletingMediaScanner extends ShadowMediaScannerConnection
{
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback)
    {
        // Recording first keeps getSavedPaths and getSavedMimeTypes working for tests that check
        // them.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (String path : paths)
        {
            // The callback runs synchronously inside scanFile, once for each path, with a file Uri
            // built from that path.
            callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }
}
