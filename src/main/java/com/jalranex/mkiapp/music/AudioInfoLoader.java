package com.jalranex.mkiapp.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags from its file or URL on a thread of its own. The listener is told on that
 * thread: a failure first through onStatus with a negative code, then onResult with no info.
 */
class AudioInfoLoader extends Thread {
    interface AudioListener {
        void onResult(AudioInfo info);

        void onStatus(String message, int code);
    }

    /**
     * The track's file could not be opened or read.
     */
    static final int STATUS_UNREADABLE = -1;

    private final String path;
    private final AudioListener listener;

    AudioInfoLoader(String path, AudioListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        AudioInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path, new HashMap<String, String>());
            info = new AudioInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        catch (RuntimeException e) {
            listener.onStatus(String.valueOf(e.getMessage()), STATUS_UNREADABLE);
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing more to free.
            }
        }
        listener.onResult(info);
    }
}
