/*
 * Plays one remote audio attachment as a started service and reports its state through broadcasts
 * limited to the app's own package. Each start command carries a file and a start position. The
 * same file toggles between pause and play; a new file replaces the player, which then prepares,
 * seeks and plays. While playing, a handler task sends the position and duration every second, and
 * the player sends buffering percentages. Completion stops that task and sends an end broadcast. A
 * receiver for the position-changed action seeks the player, and onDestroy stops the task,
 * releases the player and unregisters the receiver.
 */
package com.Velrato.VkTalk.AudioPlayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import com.Velrato.VkTalk.Helper.ReceiverHelper;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.AudioAttachment;

import java.io.IOException;

public class AudioPlayerService extends Service {
    private static final String POSITION_CHANGED_BROADCAST_ACTION = "com.Velrato.VkTalk.AudioPlayer.POSITION_CHANGED";
    private static final String UPDATE_PROGRESS_BROADCAST_ACTION = "com.Velrato.VkTalk.AudioPlayer.UPDATE_PROGRESS";
    private static final String UPDATE_BUFFER_BROADCAST_ACTION = "com.Velrato.VkTalk.AudioPlayer.UPDATE_BUFFER";
    private static final String AUDIO_END_BROADCAST_ACTION = "com.Velrato.VkTalk.AudioPlayer.AUDIO_END";

    private MediaPlayer player;
    private AudioAttachment audioFile;
    private int playPosition;
    private Handler m_handler;

    void sendUpdateProgressBroadcast(MediaPlayer mp){
        Intent sendIntent = new Intent();
        sendIntent.setAction(UPDATE_PROGRESS_BROADCAST_ACTION);
        // Both values are in milliseconds, as MediaPlayer reports them.
        sendIntent.putExtra("current", mp.getCurrentPosition());
        sendIntent.putExtra("max", mp.getDuration());
        sendIntent.setPackage(getPackageName());
        sendBroadcast(sendIntent);
    }

    void sendUpdateBufferBroadcast(MediaPlayer mp, int bufferPercent){
        Intent sendIntent = new Intent();
        sendIntent.setAction(UPDATE_BUFFER_BROADCAST_ACTION);
        // The percentage of the stream buffered, from 0 to 100.
        sendIntent.putExtra("buffer", bufferPercent);
        sendIntent.putExtra("max", mp.getDuration());
        sendIntent.setPackage(getPackageName());
        sendBroadcast(sendIntent);
    }

    void sendCompletionBroadcast(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(AUDIO_END_BROADCAST_ACTION);
        sendIntent.setPackage(getPackageName());
        sendBroadcast(sendIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Reached through super.onStartCommand, so this runs after togglePlayPause on each start
        // command.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(POSITION_CHANGED_BROADCAST_ACTION);
        ReceiverHelper.registerNotExported(this, receiver, intentFilter);

        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // On the first start player is null, so previousFile, still null, is never read; an
            // exception here is swallowed and togglePlayPause still runs.
            AudioAttachment previousFile = audioFile;
            audioFile = intent.getParcelableExtra("file");
            // For the same file the new position is stored but not applied, since only
            // createPlayer seeks.
            playPosition = intent.getIntExtra("position", 0);
            // Another file than the player's gets a new player, which starts at the position.
            if (player != null && !audioFile.url.equals(previousFile.url)) {
                stopRepeatingTask();
                player.release();
                player = null;
            }
        } catch (Exception ex){
        }

        // One handler for all starts, so that stopRepeatingTask removes what an earlier start posted.
        if (m_handler == null)
            m_handler = new Handler();

        // For the same file, a playing player pauses and a paused one resumes; after a file
        // change, a new player is created and started.
        togglePlayPause();

        super.onStartCommand(intent, flags, startId);
        // Not restarted by the system after it ends the process: a restart brings no intent and no file.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        stopRepeatingTask();
        player.stop();
        player.release();

        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "pos" is a position in milliseconds; when it is absent, 0 seeks to the start.
            player.seekTo(intent.getIntExtra("pos", 0));
        }
    };

    /**
     * Sends one progress broadcast and posts itself again one second later, so it repeats until it
     * is removed from m_handler.
     */
    private final Runnable m_statusChecker = new Runnable() {
        @Override
        public void run() {
            sendUpdateProgressBroadcast(player);
            try {
                m_handler.postDelayed(m_statusChecker, 1000);
            } catch (Exception ex){}
        }
    };

    void startRepeatingTask() {
        // Runs the first tick at once on the calling thread; later ticks come from the handler.
        m_statusChecker.run();
    }

    void stopRepeatingTask() {
        m_handler.removeCallbacks(m_statusChecker);
    }

    /**
     * Builds a player from the current audioFile url and playPosition, so both must be set first.
     */
    private MediaPlayer createPlayer(){
        MediaPlayer _player = new MediaPlayer();

        _player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                sendUpdateBufferBroadcast(mediaPlayer, percent);
            }
        });

        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stops the ticks so that no progress broadcast follows the end broadcast.
                stopRepeatingTask();

                sendCompletionBroadcast();
            }
        });

        try {
            _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _player.setDataSource(audioFile.url);
            // prepare blocks until the stream is ready, on the thread that handles the start
            // command; an IOException is swallowed and leaves the player unprepared.
            _player.prepare();
            _player.seekTo(playPosition);
        } catch (IOException e) {
        }

        return _player;
    }

    void togglePlayPause(){
        // Created lazily here, which is how a new file gets its player after onStartCommand has
        // released the old one.
        if (player == null) {
            player = createPlayer();
        }

        try {
            if (player.isPlaying()) {
                player.pause();
                stopRepeatingTask();
            } else {
                player.start();
                startRepeatingTask();
            }
        } catch (Exception ex){}
    }
}
