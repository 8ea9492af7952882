/*
 * Shows the current playlist's track titles in a two-column list and asks the playlist manager to
 * load the saved playlist; when none exists, it makes an empty one current and asks for it to be
 * expanded from resource arrays and saved. A tap starts AudioCacheService with a download request
 * for the track's path. A long press shows an indeterminate progress dialog and starts an
 * AudioInfoLoader thread. The loader's listener passes the result back, and one of three UI-thread
 * handlers removes the progress dialog and either fills the info fields and shows the info dialog
 * or shows a toast. The info fields live on the activity, so onPrepareDialog can copy them into
 * the reused managed dialog each time it is shown.
 */
package com.jalranex.mkiapp.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's main activity: the current playlist's tracks in a grid. A tap has the track
 * downloaded into the audio cache; a long press shows the track's info (dialog 3 while it loads,
 * then dialog 2).
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1591652102_629f1dd080 extends Activity {
    /**
     * The same name is used to load and, after expanding, to save the playlist.
     */
    private static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String PLAYLIST_ID = "default";
    /**
     * These are managed dialog ids for showDialog and onCreateDialog. The activity keeps and
     * reuses a created dialog until removeDialog drops it.
     */
    private static final int DIALOG_INFO = 2, DIALOG_LOADING_INFO = 3;

    /**
     * Written on the loader thread from onStatus and cleared at the start of each info request.
     */
    String lastInfoError;
    String infoTitle = "", infoArtist = "", infoAlbum = "", infoGenre = "", infoComment = "", infoPath = "";
    boolean infoReady;

    /**
     * Holds only the latest loader; a new long press replaces the reference without touching a
     * thread that is still running.
     */
    private AudioInfoLoader infoLoader;
    private AlertDialog infoDialog;
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Lists the playlist once the PlaylistManager has it; builds it when there is none saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED means no saved playlist was found; the other two registered actions,
            // loaded and expanded, both just refresh the list from the manager's current playlist.
            if (Audioplayer_1591652102_629f1dd080_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // The new empty playlist is made current before the expand service is started.
                Audioplayer_1591652102_629f1dd080_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                // The extras name the string-array resources the tracks come from and ask for a
                // save after expanding.
                startService(new Intent(Audioplayer_1591652102_629f1dd080_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1591652102_629f1dd080.this, Audioplayer_1591652102_629f1dd080_PlaylistManager.class)
                        .putExtra(Audioplayer_1591652102_629f1dd080_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1591652102_629f1dd080_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1591652102_629f1dd080_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1591652102_629f1dd080_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1591652102_629f1dd080_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1591652102_629f1dd080_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            }
            else {
                // setTracks copies the list, so later changes to the playlist's own list do not
                // show until the next broadcast refreshes it.
                adapter.setTracks(Audioplayer_1591652102_629f1dd080_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter(Audioplayer_1591652102_629f1dd080_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1591652102_629f1dd080_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1591652102_629f1dd080_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service is started, so the result broadcast
        // cannot arrive while no one is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1591652102_629f1dd080_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the local broadcast manager from delivering to, and keeping a
        // reference to, a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void download(AudioItem item) {
        startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, item.path));
    }

    private void showTrackInfo(AudioItem item) {
        // Cleared first so that a message from an earlier request is not taken for this one's.
        lastInfoError = null;
        // The progress dialog is shown before the thread starts, so each handler's removeDialog
        // finds it in place.
        showDialog(DIALOG_LOADING_INFO);
        // Each request gets a new listener bound to its item, so the answer names the track that
        // was asked for even if another long press comes in between.
        infoLoader = new AudioInfoLoader(item.path, new TrackInfoListener(this, item));
        infoLoader.start();
    }

    /**
     * The loader's answer, on its thread: the info dialog with the tags (ShowTrackInfo), the dialog
     * with none (ShowTrackInfoWithoutTags), or, when nothing could be read, the failure toast
     * (ShowTrackInfoFailure).
     */
    void onTrackInfoResult(final AudioItem item, final AudioInfo info) {
        // null means the loader failed and has already sent onStatus. Info whose three tags are
        // all null still counts as read and goes to the dialog without tags.
        if (info == null) {
            runOnUiThread(new ShowTrackInfoFailure(this));
        }
        else if (info.hasTags()) {
            // ShowTrackInfo is an InfoCallback, not a Runnable, so it is wrapped in one that calls
            // onInfo with the result on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ShowTrackInfo(Audioplayer_1591652102_629f1dd080.this, item).onInfo(info);
                }
            });
        }
        else {
            runOnUiThread(new ShowTrackInfoWithoutTags(this, item));
        }
    }

    /**
     * Clears the info shown.
     */
    void clearTrackState() {
        infoTitle = infoArtist = infoAlbum = "";
        infoGenre = infoComment = infoPath = "";
        infoReady = false;
    }

    /**
     * Puts the info fields into dialog 2, once it exists.
     */
    void refreshTrackView() {
        // infoDialog is set only in onCreateDialog, so before the first showDialog(DIALOG_INFO)
        // this does nothing, and onPrepareDialog fills the dialog when it is shown.
        if (infoDialog != null) {
            infoDialog.setMessage(getString(R.string.track_info, infoTitle, infoArtist, infoAlbum,
                    infoGenre, infoComment, infoPath));
        }
    }

    /**
     * Ends the info load.
     */
    void cancelTrackLoad() {
        infoLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog is built anew for each request because every handler removes it with
        // removeDialog.
        if (id == DIALOG_LOADING_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_INFO) {
            // Kept in infoDialog so refreshTrackView can change its message; it starts with an
            // empty message, which refreshTrackView replaces.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            // Runs on every showDialog, the first one included, after onCreateDialog, so the
            // reused dialog shows the latest fields.
            refreshTrackView();
        }
    }

    /**
     * One title a cell; a tap downloads the track, a long press shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> newTracks) {
            // The caller's list is copied rather than kept.
            tracks.clear();
            tracks.addAll(newTracks);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The anonymous subclass has an empty body because RecyclerView.ViewHolder is
            // abstract.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because recycled views must point at the item now
            // bound to them.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    download(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Listener bound to one AudioItem. Results are passed on to the outer activity.
     */
    static final class TrackInfoListener implements AudioInfoLoader.AudioListener {
        final Audioplayer_1591652102_629f1dd080 owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1591652102_629f1dd080 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(AudioInfo info) {
            // Called on the loader thread; onTrackInfoResult moves the UI work onto the UI thread.
            owner.onTrackInfoResult(item, info);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 record the message; all other codes are ignored.
            if (code == -3 || code == AudioInfoLoader.STATUS_UNREADABLE) {
                owner.lastInfoError = message;
            }
        }
    }

    static final class ShowTrackInfo implements InfoCallback {
        final Audioplayer_1591652102_629f1dd080 owner;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1591652102_629f1dd080 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(DIALOG_LOADING_INFO);
            // The fields are cleared, then each one is set again below, so nothing from an earlier
            // track remains.
            owner.clearTrackState();
            owner.infoTitle = item.title;
            // A null info leaves artist, album and genre empty rather than null.
            if (info != null) {
                // With at least one tag present, the others can still be null, and they are copied
                // as null.
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoGenre = info.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoPath = item.path;
            // If the dialog already exists, its message is updated now; onPrepareDialog updates it
            // again when showDialog runs.
            owner.refreshTrackView();
            owner.infoReady = true;
            // This runs after infoReady is set, whereas ShowTrackInfoWithoutTags calls it before
            // filling the fields.
            owner.cancelTrackLoad();
            // showDialog creates the info dialog on first use and reuses it afterwards, calling
            // onPrepareDialog each time.
            owner.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Fallback when no track info is available: only the title and path come from the item.
     */
    static final class ShowTrackInfoWithoutTags implements Runnable {
        final Audioplayer_1591652102_629f1dd080 owner;
        final AudioItem item;

        ShowTrackInfoWithoutTags(Audioplayer_1591652102_629f1dd080 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // The same removal as in ShowTrackInfo, so no progress dialog stays open behind the
            // info dialog.
            owner.removeDialog(DIALOG_LOADING_INFO);
            owner.clearTrackState();
            // This is called before the fields are filled and infoReady is set, the reverse of
            // ShowTrackInfo.
            owner.cancelTrackLoad();
            owner.infoTitle = item.title;
            // The loader read the file but found no artist, album or genre, so those fields are
            // shown empty.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoPath = item.path;
            owner.refreshTrackView();
            owner.infoReady = true;
            // showDialog runs after infoReady is set, as in ShowTrackInfo.
            owner.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Failure path: no info dialog is shown.
     */
    static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_1591652102_629f1dd080 owner;

        ShowTrackInfoFailure(Audioplayer_1591652102_629f1dd080 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed before the toast so it does not stay open.
            owner.removeDialog(DIALOG_LOADING_INFO);
            // Runs on the UI thread because the runnable is posted with runOnUiThread, which a
            // toast needs.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
