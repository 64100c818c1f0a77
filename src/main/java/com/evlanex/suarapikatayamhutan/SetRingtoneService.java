package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * and made the RingtoneManager default of that type. Broadcasts RINGTONE_SET when done, ERROR
 * with a message otherwise.
 */
public class SetRingtoneService extends IntentService
{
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
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null) {
                throw new IOException("No audio item");
            }
            File file = copyToStorage(item, folder, type);
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException ex) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE,
                    (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the public folder of the type, under the file's own name.
     */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in;
        if (item.source == AudioItem.Source.ASSET) {
            String path = item.url;
            if ((folder != null) && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else if (item.source == AudioItem.Source.FILE) {
            in = new FileInputStream(item.url);
        } else {
            throw new IOException("Not a file on the device: " + item.url);
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, new File(item.url).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    private static String getDirectoryType(int type)
    {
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
     * Enters the copied file into the MediaStore as a sound of the given type, replacing an
     * earlier entry for the same path.
     *
     * @return the new entry's content URI
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if ((item.artist != null) && (item.artist.length() > 0)) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
