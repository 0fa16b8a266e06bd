/*
 * Keeps image and text files in an app-private directory obtained from Context.getDir, resolving
 * each directory name plus file name to a File inside it. The methods check file age, write text,
 * download and size-check images, and load bitmaps from a local cache that is filled from the
 * network. loadBitmap asks the ConnectivityChecker built in the constructor whether to download or
 * to return a bundled placeholder. Most failures are swallowed and show up only as default return
 * values (0, true, false or null).
 */
package com.evdanex.skinny.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFileHelper {
    private Context context;
    private String tag = "FileHelper";
    /**
     * Stays null if building the checker threw; loadBitmap then treats the device as offline and
     * never downloads.
     */
    private ConnectivityChecker networkStatus = null;

    public ImageFileHelper(Context context) {
        this.context = context;
        try {
            networkStatus = new ConnectivityChecker(context.getApplicationContext());
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the file's modification time in epoch milliseconds, or 0 when the file is missing or
     * any step throws.
     */
    public long getLastModified(String strDirectory, String strFileName) {
        long result = 0;
        try {
            File directory = context.getDir(strDirectory, 0);
            File mediaFile = new File(directory, strFileName);

            if (mediaFile.exists()) {
                result = mediaFile.lastModified();
            }
        } catch (Exception ignore) {

        }

        return result;
    }

    public boolean isExpired(String strDirectory, String strFileName, int minutes) {
        // Starts as true, so a missing file or any exception reports the file as expired and
        // callers fetch it again.
        boolean result = true;

        try {
            File directory = context.getDir(strDirectory, 0);
            File mediaFile = new File(directory, strFileName);

            if (mediaFile.exists()) {
                long lastModified = mediaFile.lastModified();
                // The long literal makes the multiplication 64-bit, so a large minute count cannot
                // overflow int. Example: minutes=30 gives 1,800,000 ms, so a file modified 40
                // minutes ago is expired.
                result = (System.currentTimeMillis() - lastModified) > (minutes * 60000L);
            }
        } catch (Exception ignore) {

        }

        return result;
    }

    /**
     * write text to file
     */
    public void writeToFile(Context context, String content, String strDirectory, String strFileName) {
        // Uses the context argument rather than the field; a null context writes nothing. Any
        // existing file is overwritten, the bytes use the platform default charset, and an
        // IOException is only printed.
        if (context != null) {
            File directory = context.getDir(strDirectory, 0);
            File mediaFile = new File(directory, strFileName);

            try {
                FileOutputStream fileOutputStream;
                fileOutputStream = new FileOutputStream(mediaFile);
                try {
                    fileOutputStream.write(content.getBytes());
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * download image asset and write to file
     */
    public boolean downloadImage(String strDirectory, String strFileName, String url) {
        // True only when the download was stored and the saved file decodes to a bitmap at least
        // 100 pixels in both width and height.
        boolean result;
        InputStream input = null;

        try {
            URL bmpURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) bmpURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            File directory = context.getDir(strDirectory, 0);
            File mediaFile = new File(directory, strFileName);
            // The file is written before it is validated, so it stays on disk even when the method
            // returns false.
            FileOutputStream output = new FileOutputStream(mediaFile);

            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                try {
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                } finally {
                    output.close();
                }

                // Decoding the stored copy rather than the network stream checks exactly what
                // later reads of the cache will see.
                FileInputStream saved = new FileInputStream(mediaFile);
                Bitmap downloaded;
                try {
                    downloaded = BitmapFactory.decodeStream(saved);
                } finally {
                    saved.close();
                }

                if (downloaded != null) {
                    // Both sides must reach 100: a 120x80 image fails because its height is 80.
                    if (downloaded.getWidth() >= 100 && downloaded.getHeight() >= 100) {
                        result = true;
                    } else {
                        BucketGlobals.logVerbose(tag, "Popup smaller than 100x100 pixel: " + url);
                        result = false;
                    }

                } else {
                    result = false;
                }
            } catch (Exception e) {
                BucketGlobals.logVerbose(tag, "Error reading file: " + mediaFile.getAbsolutePath() + ": " + e.getMessage());
                result = false;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeError) {
                    BucketGlobals.logVerbose(tag, "Unable to close input stream.");
                    return false;
                }
            }
            BucketGlobals.logError(e);
            BucketGlobals.logVerbose(tag, "downloadAndSaveImage error: " + e.getMessage());
            result = false;
        }

        return result;
    }


    /**
     * The cache key is only the URL's last path segment from File.getName, so a URL ending in
     * /img/a.jpg is stored as a.jpg and any two URLs with the same last segment share one cache
     * file.
     */
    public Bitmap loadBitmap(String strDirectory, String url) {
        // Defaults to false, so a missing checker behaves like having no connection.
        Boolean connected = false;
        Bitmap result = null;

        if (networkStatus != null) {
            connected = networkStatus.isConnected();
        }

        try {
            File imageFile = new File(url);
            String fileName = imageFile.getName();

            if (context != null) {
                File directory = context.getDir(strDirectory, 0);
                File mediaFile = new File(directory, fileName);

                if (!mediaFile.exists()) {
                    if (connected) {
                        BucketGlobals.logVerbose(tag, fileName + " does not exists, so download ..");
                        InputStream content = (InputStream) new URL(url).getContent();
                        try {
                            result = BitmapFactory.decodeStream(content);
                        } finally {
                            content.close();
                        }

                        // The decoded bitmap is re-encoded as JPEG at quality 100 whatever the
                        // source format was, and the file is written only after decoding succeeds.
                        if (result != null) {
                            FileOutputStream outputStream = new FileOutputStream(mediaFile);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            try {
                                outputStream.write(stream.toByteArray());
                            } catch (IOException e) {
                                // A partial cache file would be loaded as the image next time.
                                mediaFile.delete();
                                throw e;
                            } finally {
                                outputStream.close();
                            }
                        }
                    } else { //if there is no internet access, show the loading image
                        BucketGlobals.logVerbose(tag, fileName + " does not exists, but no internet, so show loading image");
                        // The placeholder is not cached, so a later call made while connected
                        // still downloads the real image.
                        result = BitmapFactory.decodeResource(context.getResources(), R.drawable.g1loading);
                    }
                } else { //local file exists, load it from storage
                    BucketGlobals.logVerbose(tag, fileName + " does exist, so use local copy");
                    FileInputStream cached = new FileInputStream(mediaFile);
                    try {
                        result = BitmapFactory.decodeStream(cached);
                    } finally {
                        cached.close();
                    }
                    // A corrupt cache file is removed and this call returns null; the next
                    // connected call downloads the image again.
                    if (result == null) { //file exists, but it's corrupted, so delete it
                        if (!mediaFile.delete()) {
                            BucketGlobals.logVerbose(tag, "File: " + mediaFile.getAbsolutePath() + " could not be deleted!");
                        }
                    }
                }
            } else {
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

}
