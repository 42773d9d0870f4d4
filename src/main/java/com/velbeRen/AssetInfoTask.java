package com.velbeRen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. Executed with the asset's AssetFileDescriptor,
 * which it closes.
 */
public class AssetInfoTask extends MetadataTask {

	public AssetInfoTask(InfoTask.MetadataInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		AssetFileDescriptor fd = (AssetFileDescriptor) source;
		try {
			// Offset and length pick out this asset inside the file the descriptor opens, which
			// can hold other data.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			// Closed even when setDataSource throws.
			fd.close();
		}
	}
}
