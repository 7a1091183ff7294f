/*
 * Each intent is handled on the IntentService worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type, then hands them to setSound and broadcasts the outcome.
 * setSound picks the shared folder and the media-store flag column for the type and opens the
 * source, either an asset or a URL. It then registers a media-store entry and gets an output
 * stream for it. Finally it copies the bytes through copy and makes the new entry the default for
 * the type. copy closes both streams, so setSound does not touch them after that call.
 */
package com.mivorio.dev588280.app716375;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): copies it into the shared folder for that type, adds it to the media store as that
 * kind of sound and sets it as the default, then broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action below is this prefix plus a suffix; for example,
     * EXTRA_URI is PREFIX + "URI".
     */
    private static final String PREFIX = "com.mivorio.dev588280.app716375.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE. Any value other than TYPE_NOTIFICATION or
        // TYPE_ALARM also falls to the ringtone branch in setSound.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and is replaced only after setSound returns. An exception
        // caught below therefore leaves ERROR to be sent.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET);
            // The extra holds the media-store content uri of the new entry. setSound throws rather
            // than return null, so toString is safe to call here.
            result.putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Both outcomes carry the default category, so a receiver hears them only if its intent
        // filter lists CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        // Picks the public folder and the media-store column that marks the entry as that kind of
        // sound.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        // The name taken from the track's uri serves as the display name. Before Q it is also the
        // file name in the shared folder, where FileOutputStream truncates an existing file of
        // that name.
        String name = AudioItem.getFileName(item.uri);
        // The source is opened before the media-store entry exists. From here on, either the null
        // check below or copy closes it.
        InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder)) : new URL(item.uri).openStream();
        // The type is looked up from the name's extension. When the extension is unknown the
        // lookup gives null, and audio/mpeg is stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Setting the flag column to true lists the entry as a ringtone, notification or alarm
        // sound for the chosen type.
        values.put(column, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store keeps the shared folders: it makes the file, and the track goes into it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null. out then stays null as well, and the check below turns that
            // into an IOException.
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
            // throws FileNotFoundException, which ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            // Before Q the entry points at the file through its absolute path in DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The table to insert into is chosen from the file's path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null || out == null) {
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        copy(in, out);
        // The default is set only after the copy completes. If copy throws, the default stays as
        // it was and the caller broadcasts ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The finally block closes both streams even
     * when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            in.close();
            out.close();
        }
    }
}
