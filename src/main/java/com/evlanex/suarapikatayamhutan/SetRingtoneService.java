/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and type
 * extras, builds the MediaStore values, and streams the audio into a new media entry, which then
 * becomes the default sound of that type. From Android Q on, the entry is created through the
 * MediaStore with a relative path; earlier versions copy the file into the public folder first and
 * then register it. Any IOException or RuntimeException becomes the ERROR broadcast, so every
 * request with an intent ends in exactly one broadcast, sent only to this app's package.
 */
package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a playlist item as the phone's ringtone, notification sound or alarm sound. The item's
 * audio (an asset under the playlist folder, or a file on the device) is copied to the public
 * Ringtones, Notifications or Alarms folder, entered into the MediaStore with the matching flag
 * and made the RingtoneManager default of that type. Only assets and files can be copied.
 * Broadcasts RINGTONE_SET when done, ERROR with a message otherwise.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The extra keys and broadcast actions are private, so the senders and receivers shown here
     * must use these exact strings.
     */
    private static final String EXTRA_AUDIO_ITEM =
            "com.evlanex.suarapikatayamhutan.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.evlanex.suarapikatayamhutan.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
            "com.evlanex.suarapikatayamhutan.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR =
            "com.evlanex.suarapikatayamhutan.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        // The folder may be missing, which openAudio treats like an empty one; a missing type
        // defaults to TYPE_RINGTONE.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing item is reported through the ERROR broadcast rather than crashing the
            // service.
            if (item == null) {
                throw new IOException("No audio item");
            }
            // The type is checked first, so an unknown type fails with IllegalArgumentException
            // (caught below) before any stream is opened.
            String directory = getDirectory(type);
            // Keeps only the last path segment of the url, so "calls/robin.mp3" becomes
            // "robin.mp3".
            String fileName = new File(item.url).getName();
            ContentValues values = new ContentValues();
            // An item without a title is listed under its file name.
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName);
            // The MIME type is guessed from the file extension and left out when unknown.
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            if ((item.artist != null) && (item.artist.length() > 0)) {
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            }
            // Exactly one of the three flags is true, matching the requested type, and the entry
            // is marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri;
            // Opened before the version split; the finally block closes it even when writing
            // fails.
            InputStream in = openAudio(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = writeThroughMediaStore(in, values, directory, fileName);
                } else {
                    // Before Q the audio is copied to the path first, and the entry is then
                    // registered by that path.
                    uri = copyToStorage(in, values, directory, fileName);
                }
            } finally {
                in.close();
            }
            // Can throw a SecurityException when the app may not change system settings; being a
            // RuntimeException, it becomes the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException ex) {
            // Uses the exception's message, or its toString when the message is null.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE,
                    (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting delivery to this package keeps other apps from receiving the result.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Opens the item's audio: an asset under the playlist folder, or a file by its path.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException
    {
        // The folder is prefixed unless it is null or empty; folder "birds" with "robin.mp3" opens
        // "birds/robin.mp3".
        if (item.source == AudioItem.Source.ASSET) {
            String path = item.url;
            if ((folder != null) && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        } else if (item.source == AudioItem.Source.FILE) {
            return new FileInputStream(item.url);
        }
        // URL and LIVE items have no local file to copy, so they are rejected here.
        throw new IOException("Not a file on the device: " + item.url);
    }

    private static String getDirectory(int type)
    {
        // Maps a RingtoneManager type to a public directory name; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before Android 10: copies the audio into the public folder and enters the file by its
     * path, replacing an earlier entry for the same path.
     *
     * @return the entry's content URI
     */
    private Uri copyToStorage(InputStream in, ContentValues values, String directory, String fileName)
            throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The directory is created when missing; failing to create it ends the request.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, fileName);
        // An existing file of the same name is overwritten; copy closes the output stream.
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the internal or external audio table to match the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting the earlier row for this path keeps a repeated request from leaving two entries
        // for one file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }

    /**
     * From Android 10 on, apps no longer write the public folders directly: the MediaStore
     * creates the file in the folder, and the audio is written through it.
     *
     * @return the entry's content URI
     */
    private Uri writeThroughMediaStore(InputStream in, ContentValues values, String directory, String fileName)
            throws IOException
    {
        // RELATIVE_PATH is the directory name, for example "Ringtones", and DISPLAY_NAME is the
        // file name; the MediaStore creates the file there.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + fileName);
        }
        // Writes into the file behind the new entry; a null stream ends the request with an error.
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot write " + uri);
        }
        copy(in, out);
        return uri;
    }

    /** Copies everything from in to out, and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 8 KB chunks until read returns -1. Only out is closed here; the caller closes
        // in.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
