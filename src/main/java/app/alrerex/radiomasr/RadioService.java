/*
 * Runs playback as a foreground service driven by start and stop intents; a start carries url,
 * name and an optional referer. onStartCommand posts the ongoing notification, sets up a
 * MediaSession, releases any previous player, then routes URLs containing ".m3u8" to ExoPlayer
 * with custom headers and all others to MediaPlayer. The static playing, currentUrl and
 * currentName fields persist across intents and are read by the plugin. Errors, stream end,
 * media-button pause or stop, and the notification's stop action all lead to stopSelf, and
 * onDestroy releases everything.
 */
package app.alrerex.radiomasr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground radio service. Plays a direct MP3/Icecast stream with the stock
 * MediaPlayer, or an HLS .m3u8 playlist with ExoPlayer using forced Referer
 * and Origin headers.
 */
public class RadioService extends Service {

    static final String ACTION_START = "app.alrerex.radiomasr.RADIO_START";
    static final String ACTION_STOP  = "app.alrerex.radiomasr.RADIO_STOP";
    private static final String CHANNEL = "alrerex_radio";
    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIF_ID = 78;

    /**
     * Static so the plugin can read it without binding; volatile because player callbacks and
     * plugin threads read it.
     */
    private static volatile boolean playing = false;
    private static volatile String currentUrl = null;
    static boolean isPlaying() { return playing; }

    /**
     * At most one of player and exo is non-null at a time, because releasePlayer runs before
     * either is created.
     */
    private MediaPlayer player;          // MP3 / Icecast direct
    private ExoPlayer  exo;              // HLS (.m3u8)
    private LoudnessEnhancer enhancer;
    private MediaSession session;        // receives media button pause/stop

    /**
     * Channels exist only from API 26, so it returns early below that. The channel is low
     * importance with no sound or vibration, and recreating an existing id is allowed, so calling
     * this on every new start does no harm.
     */
    static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || Build.VERSION.SDK_INT < 26) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "الراديو",
                NotificationManager.IMPORTANCE_LOW);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setDescription("بث الإذاعات المصرية");
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart, falls through to the url check below and stops the
        // service.
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String url = intent == null ? null : intent.getStringExtra("url");
        String title = intent == null ? null : intent.getStringExtra("name");
        String referer = intent == null ? null : intent.getStringExtra("referer");
        // The title is stored before the url check, so a start for the URL that is already playing
        // still refreshes the notification title.
        if (title != null && !title.isEmpty()) currentName = title;
        if (url == null || url.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Same URL still playing: only re-post the foreground notification and keep the current
        // player rather than rebuilding it.
        if (url.equals(currentUrl) && playing) {
            // From API 29 the media-playback foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, buildNotification());
            return START_NOT_STICKY;
        }
        ensureChannel(this);
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, buildNotification());
        ensureSession();
        // Tearing down the old player first keeps a single stream playing and resets playing to
        // false until the new one is ready.
        releasePlayer();
        // currentUrl is set before playback begins, but the duplicate check at the top also needs
        // playing, so a URL still buffering is restarted if sent again.
        currentUrl = url;

        // A plain substring test, so a URL with ".m3u8" anywhere, including in its query, goes to
        // ExoPlayer.
        if (url.contains(".m3u8")) {
            startHls(url, referer);
        } else {
            startMp3(url);
        }
        return START_NOT_STICKY;
    }

    private void startMp3(String url) {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            player.setDataSource(url);
            // prepareAsync keeps network buffering off the main thread; playback and the playing
            // flag start only in this callback.
            player.setOnPreparedListener(p -> { p.start(); playing = true; updateSession(true); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> { playing = false; stopSelf(); return true; });
            // A live stream that ends counts as finished, and stopSelf leads to onDestroy
            // releasing the player.
            player.setOnCompletionListener(mp -> stopSelf());
            player.prepareAsync();
        } catch (Exception e) { playing = false; stopSelf(); }
    }

    private void startHls(String url, String referer) {
        try {
            Map<String, String> headers = new HashMap<>();
            // A non-empty referer from playErtu is used; a direct start gets the fixed fallback
            // instead.
            headers.put("Referer", (referer == null || referer.isEmpty()) ? "https://www.maspero.eg/" : referer);
            headers.put("Origin", "https://www.maspero.eg");
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Linux; Android 13; SM-A525F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .setDefaultRequestProperties(headers)
                    .setAllowCrossProtocolRedirects(true);

            MediaItem item = MediaItem.fromUri(url);
            HlsMediaSource hls = new HlsMediaSource.Factory(httpFactory).createMediaSource(item);
            exo = new ExoPlayer.Builder(this).build();
            // The second argument lets ExoPlayer request and handle audio focus itself.
            exo.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);

            exo.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // READY can fire again after a rebuffer, and it sets the same flag each time;
                    // ENDED ends the service.
                    if (state == Player.STATE_READY) { playing = true; updateSession(true); }
                    else if (state == Player.STATE_ENDED) { playing = false; stopSelf(); }
                }
                @Override public void onPlayerError(PlaybackException error) {
                    playing = false; stopSelf();
                }
            });
            exo.setMediaSource(hls);
            exo.prepare();
            exo.play();
        } catch (Exception e) { playing = false; stopSelf(); }
    }

    private void ensureSession() {
        try {
            // One session is created per service instance and reused by later starts.
            if (session == null) {
                session = new MediaSession(this, "alrerex_radio");
                // A pause or stop from a media button stops the service.
                session.setCallback(new MediaSession.Callback() {
                    @Override public void onPause() { stopSelf(); }
                    @Override public void onStop() { stopSelf(); }
                });
            }
            session.setActive(true);
            // Called before releasePlayer, so it publishes whatever flag the previous stream left.
            updateSession(playing);
        } catch (Exception ignored) {}
    }

    private void updateSession(boolean isPlaying) {
        if (session == null) return;
        try {
            // false maps to BUFFERING, not PAUSED, since this service has no paused state;
            // position is unknown for live audio.
            PlaybackState.Builder b = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP)
                    .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_BUFFERING,
                              PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f);
            session.setPlaybackState(b.build());
        } catch (Exception ignored) {}
    }

    private void releasePlayer() {
        // Each reference is nulled even if release throws, so a second call is a no-op.
        if (player != null) { try { player.reset(); player.release(); } catch (Exception ignored) {} player = null; }
        if (exo != null) { try { exo.release(); } catch (Exception ignored) {} exo = null; }
        playing = false;
    }

    /**
     * Kept static so a later start without a name keeps the last title; it is cleared in
     * onDestroy.
     */
    private static volatile String currentName;

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 3 and 4 keep the open and stop PendingIntents separate. FLAG_IMMUTABLE is
        // required from API 31.
        PendingIntent po = PendingIntent.getActivity(this, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, RadioService.class).setAction(ACTION_STOP);
        PendingIntent ps = PendingIntent.getService(this, 4, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = currentName == null ? "إذاعات مصر" : currentName;
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title).setContentText("تعمل الآن").setContentIntent(po)
                .setCategory(Notification.CATEGORY_TRANSPORT).setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, "إيقاف الراديو", ps).build())
                .setOngoing(true).setAutoCancel(false);
        try {
            // Index 0 is the only action, stop, so it shows in the collapsed view. When the
            // session does not exist yet, as on the first start, no token is attached.
            Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0);
            if (session != null) ms.setMediaSession(session.getSessionToken());
            b.setStyle(ms);
        } catch (Exception ignored) {}
        return b.build();
    }

    @Override public void onDestroy() {
        // Clearing currentUrl makes the next start of the same URL fail the duplicate check and
        // build a new player.
        releasePlayer(); currentUrl = null; currentName = null;
        if (session != null) { try { session.setActive(false); session.release(); } catch (Exception ignored) {} session = null; }
        super.onDestroy();
    }

    /**
     * Only started through intents; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
