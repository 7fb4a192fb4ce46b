/*
 * Stand-in for the video SDK's PolyvVideoView: a black View that hands playback to
 * android.media.MediaPlayer. A vid that PolyvSDKClient can't find is reported to the error
 * listener as ERROR_NETWORK_UNREACHABLE; MediaPlayer's own errors pass on with their code.
 */
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.video.listener.IPolyvOnBufferingUpdateListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnCompletionListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnGetCurrentPositionListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnInfoListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnPreparedListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoPlayErrorListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoSizeChangedListener2;

import java.io.File;
import java.io.IOException;

public class PolyvVideoView extends FrameLayout {
    /** The video can't be fetched from the servers (here: it is not in the videos folder). */
    public static final int ERROR_NETWORK_UNREACHABLE = 20003;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private IPolyvOnPreparedListener2 onPreparedListener;
    private IPolyvOnCompletionListener2 onCompletionListener;
    private IPolyvOnVideoSizeChangedListener2 onVideoSizeChangedListener;
    private IPolyvOnBufferingUpdateListener onBufferingUpdateListener;
    private IPolyvOnVideoPlayErrorListener2 onVideoPlayErrorListener;
    private IPolyvOnInfoListener2 onInfoListener;
    private IPolyvOnGetCurrentPositionListener onGetCurrentPositionListener;
    private int seekType = 0;
    private boolean autoPlay = true;
    private boolean prepared = false;
    private boolean exceptionCompleted = false;
    private int bufferPercentage = 0;
    private int volume = 100;
    private float speed = 1f;
    private int width = 0;
    private int height = 0;

    public PolyvVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
            sizeChanged(mp.getVideoWidth(), mp.getVideoHeight());
            if (autoPlay) {
                start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, w, h) -> sizeChanged(w, h));
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            bufferPercentage = percent;
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(percent);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> error(what));
        mediaPlayer.setOnInfoListener((mp, what, extra) -> onInfoListener != null && onInfoListener.onInfo(what, extra));
    }

    private void sizeChanged(int w, int h) {
        if (onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(w, h, width, height);
        }
        width = w;
        height = h;
    }

    /** After an error MediaPlayer completes unless the error was handled; that completion is exceptional. */
    private boolean error(int what) {
        exceptionCompleted = true;
        return onVideoPlayErrorListener != null && onVideoPlayErrorListener.onVideoPlayError(what);
    }

    public void setSeekType(int seekType) {
        this.seekType = seekType;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setOnPreparedListener(IPolyvOnPreparedListener2 listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IPolyvOnCompletionListener2 listener) {
        onCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(IPolyvOnVideoSizeChangedListener2 listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnBufferingUpdateListener(IPolyvOnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnVideoPlayErrorListener(IPolyvOnVideoPlayErrorListener2 listener) {
        onVideoPlayErrorListener = listener;
    }

    public void setOnInfoListener(IPolyvOnInfoListener2 listener) {
        onInfoListener = listener;
    }

    public void setOnGetCurrentPositionListener(IPolyvOnGetCurrentPositionListener listener) {
        onGetCurrentPositionListener = listener;
    }

    public boolean isExceptionCompleted() {
        return exceptionCompleted;
    }

    public void setVideoPath(String path) {
        load(() -> mediaPlayer.setDataSource(path));
    }

    public void setVideoURI(Uri uri) {
        load(() -> mediaPlayer.setDataSource(getContext(), uri));
    }

    public void setVid(String vid) {
        File video = PolyvSDKClient.getInstance().findVideo(vid);
        if (video == null) {
            error(ERROR_NETWORK_UNREACHABLE);
        } else {
            setVideoPath(video.getPath());
        }
    }

    private interface Source {
        void set() throws IOException;
    }

    private void load(Source source) {
        mediaPlayer.reset();
        prepared = false;
        exceptionCompleted = false;
        try {
            source.set();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
            if (speed != 1f) {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            }
        }
    }

    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /** seekType 1 seeks to the exact time, 0 to the key frame before it. */
    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec, seekType == 1 ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
        }
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public float getSpeed() {
        return speed;
    }

    /** 0 to 100. */
    public void setVolume(int volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume / 100f, volume / 100f);
    }

    public int getVolume() {
        return volume;
    }

    /** The screen's brightness setting, 0 to 255. */
    public void setBrightness(int brightness) {
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public int getBrightness() {
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /** What the view shows now, at its size (1 x 1 before it is laid out). */
    public Bitmap screenshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
