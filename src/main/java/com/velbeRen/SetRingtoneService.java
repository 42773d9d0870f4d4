package com.velbeRen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of sound and
 * hands it to RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.velbeRen.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.velbeRen.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.velbeRen.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.velbeRen.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.velbeRen.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.velbeRen.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcastIntent;

		try {
			// Any type other than notification or alarm goes to the Ringtones folder.
			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			}
			// For example ".../music/a.mp3" gives "a.mp3". It names the file and gives the MIME
			// type, so two tracks with the same name share one file.
			String name = Uri.parse(item.url).getLastPathSegment();

			// An asset sits in the playlist's folder, for example "music/a.mp3"; any other track is
			// downloaded.
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
			} else {
				in = new URL(item.url).openStream();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is null when the extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the folder and opens it below.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs() is not checked; a missing folder makes the
				// FileOutputStream throw, which ends in ERROR.
				dir.mkdirs();
				file = new File(dir, name);
				// The stream is copied and closed here, before the media store row exists.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// A file set before already has a row, which the new one replaces.
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			}
			// Before Q this registers the file just written. From Q on it creates the entry the
			// copy below fills.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null insert becomes an IOException so it is reported through the ERROR broadcast.
			if (uri == null) {
				throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
			}
			// The file is null only from Q on, where the stream is still unread.
			if (file == null) {
				copy(in, getContentResolver().openOutputStream(uri));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
		} catch (Exception e) {
			e.printStackTrace();
			broadcastIntent = new Intent(BROADCAST_ERROR);
			broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}

		// A receiver's filter must list CATEGORY_DEFAULT, or this broadcast will not match it.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Closes both streams even when the copy fails, the output first.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
