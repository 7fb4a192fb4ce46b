/*
 * Exercises the video plug-in through two method channels: plugins.polyv/util for account setup,
 * and polyv_video_plugin_5 for the player of the platform view created with id 5. Before each test
 * a listener records every MediaPlayer that Robolectric creates. The polyv.videos property is
 * pointed at a temporary folder, so files placed there stand in for vids. video() packs name-value
 * pairs into a map, calls the channel and runs posted work, and sent() picks out by method what
 * the plug-in invoked on Dart. Most tests start from loaded(), which registers a clip with
 * HostDevice before the view is created.
 */
package com.lantalix.flutter_polyv_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.Base64;

import example.HostDevice;

import io.flutter.embedding.engine.FlutterHost;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class PolyvPluginTest {
    static final String UTIL = "plugins.polyv/util";
    static final String VIDEO = "polyv_video_plugin_5";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    HostDevice device;
    /**
     * Filled by the create listener; tests take the last entry as the player behind the view they
     * just loaded.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The listener is set before the device is built, so players created from then on are all
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Points at the same temporary folder where the vid test writes vid-1.mp4.
        System.setProperty("polyv.videos", folder.getRoot().getPath());
        device = new HostDevice();
    }

    Object video(String method, Object... args) {
        HashMap<String, Object> map = new HashMap<>();
        // Arguments alternate key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException, and every key must be a String.
        for (int i = 0; i < args.length; i += 2) {
            map.put((String) args[i], args[i + 1]);
        }
        Object reply = device.flutter.call(VIDEO, method, map);
        // pass(0) runs work posted by the call, so any events it triggers are already in toDart
        // when the reply is returned.
        device.pass(0);
        return reply;
    }

    List<Object> sent(String method) {
        List<Object> values = new ArrayList<>();
        for (FlutterHost.ToDart message : device.flutter.toDart) {
            // Only invoke messages are counted, and values are kept in send order, so get(0) is
            // the first one sent.
            if (message.kind.equals("invoke") && message.method.equals(method)) {
                values.add(message.value);
            }
        }
        return values;
    }

    boolean account(String userId) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("userID", userId);
        args.put("secretKey", "secret");
        args.put("readToken", "read");
        args.put("writeToken", "write");
        // Unboxing throws NullPointerException if the channel answers null.
        return (Boolean) device.flutter.call(UTIL, "accountConfig", args);
    }

    PlatformView loaded() {
        String path = new File(folder.getRoot(), "lesson.mp4").getPath();
        // The media is registered on this path before setVideoPath, and
        // aVideoLoadsPlaysSeeksAndCompletes expects it to report a duration of 4000.
        HostDevice.media(path, 4000);
        PlatformView view = device.flutter.createView("plugins.polyv/video", 5, new HashMap<String, Object>());
        video("setVideoPath", "path", path);
        return view;
    }

    @Test
    public void accountConfigAnswersWhetherTheAccountWasAccepted() {
        assertTrue(account("user-1"));
        // An empty user id must be answered false.
        assertFalse(account(""));
    }

    @Test
    public void playerConfigSetsTheAccountFromTheEncryptedConfig() throws Exception {
        // An empty account is set first, so vid-1 can load only with the account taken from the
        // encrypted config.
        account("");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The config is four comma-separated fields, encrypted with AES/CBC/PKCS5Padding and
        // Base64-encoded without line breaks. It uses the same key and IV that are passed as
        // aesKey and iv.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
        HashMap<String, Object> args = new HashMap<>();
        args.put("config", Base64.encodeToString(cipher.doFinal("user-1,secret,read,write".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        args.put("aesKey", "0123456789abcdef");
        args.put("iv", "fedcba9876543210");
        // playerConfig is expected to answer null.
        assertEquals(null, device.flutter.call(UTIL, "playerConfig", args));
        // A one-byte file named after the vid, placed in the folder, is what setVid is expected to
        // find.
        Files.write(new File(folder.getRoot(), "vid-1.mp4").toPath(), new byte[] {0});
        HostDevice.media(new File(folder.getRoot(), "vid-1.mp4").getPath(), 1000);
        device.flutter.createView("plugins.polyv/video", 5, null);
        video("setVid", "vid", "vid-1");
        // Exactly one initialized event shows the vid was accepted with the decrypted account.
        assertEquals(1, sent("initialized").size());
    }

    @Test
    public void aVideoLoadsPlaysSeeksAndCompletes() {
        loaded();
        assertEquals(true, ((Map<?, ?>) sent("initialized").get(0)).get("initialized"));
        assertEquals(1, sent("videoSize").size());
        assertEquals(4000, video("duration"));
        assertEquals(false, video("isPlaying"));
        video("play");
        assertEquals(true, video("isPlaying"));
        // Playing for 1000 and pausing leaves the position at 1000. After seeking to 3000, playing
        // 1500 more runs past the 4000 end, and that must send completed exactly once.
        device.pass(1000);
        video("pause");
        assertEquals(false, video("isPlaying"));
        assertEquals(1000, video("currentPosition"));
        video("seekTo", "progress", 3000);
        assertEquals(3000, video("currentPosition"));
        video("play");
        device.pass(1500);
        assertEquals(1, sent("completed").size());
    }

    @Test
    public void settingsAreKeptAndReadBack() {
        loaded();
        video("setPlaybackSpeed", "speed", 1.5);
        assertEquals(1.5, video("playbackSpeed"));
        video("setVolume", "volume", 40);
        assertEquals(40, video("volume"));
        video("enableLoop", "loop", true);
        // Looping is checked on the MediaPlayer itself, the last one created.
        assertTrue(players.get(players.size() - 1).isLooping());
        video("setBrightness", "brightness", 120);
        assertEquals(120, video("brightness"));
        // Brightness 120 must also be written to the system setting, which is read here with a
        // default of 0.
        assertEquals(120, Settings.System.getInt(device.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void bufferingIsReported() {
        loaded();
        MediaPlayer player = players.get(players.size() - 1);
        org.robolectric.Shadows.shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // The buffering listener is fetched by reflection from mOnBufferingUpdateListener and
        // called directly with 35; buffering start comes in through the shadow's info listener.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 35);
        assertEquals(true, video("isBuffering"));
        assertEquals(35, video("bufferPercentage"));
        Map<?, ?> update = (Map<?, ?>) sent("bufferingUpdate").get(0);
        assertEquals(35, update.get("bufferPercentage"));
        assertEquals(true, update.get("isBuffering"));
    }

    @Test
    public void anUnknownVideoIsAPlayErrorWithoutCompletion() {
        account("user-1");
        device.flutter.createView("plugins.polyv/video", 5, null);
        // No file named "missing" exists in the folder, so setVid must report code 20003 together
        // with this reason text.
        video("setVid", "vid", "missing");
        Map<?, ?> error = (Map<?, ?>) sent("videoPlayError").get(0);
        assertEquals("20003", error.get("code"));
        assertEquals("无法连接网络", error.get("reason"));

        // The shadow throws IOException when /broken.mp4 is set as the data source, so the second
        // error must carry MEDIA_ERROR_IO as a string and an empty reason.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("/broken.mp4"), new java.io.IOException("unreadable"));
        video("setVideoPath", "path", "/broken.mp4");
        Map<?, ?> ioError = (Map<?, ?>) sent("videoPlayError").get(1);
        assertEquals(String.valueOf(MediaPlayer.MEDIA_ERROR_IO), ioError.get("code"));
        assertEquals("", ioError.get("reason"));
        // Neither failure may send completed.
        assertTrue(sent("completed").isEmpty());
    }

    @Test
    public void aScreenshotIsWrittenToTheFileAndTheViewIsDisposed() throws Exception {
        PlatformView view = loaded();
        String path = new File(folder.getRoot(), "shot.png").getPath();
        // Format 0 is expected to produce a PNG; bytes 1 to 3 of a PNG file spell PNG, after the
        // leading signature byte.
        Map<?, ?> saved = (Map<?, ?>) video("screenshot", "filePath", path, "format", 0, "quality", 0.9);
        assertEquals(true, saved.get("success"));
        assertEquals("PNG", new String(Files.readAllBytes(new File(path).toPath()), 1, 3, StandardCharsets.US_ASCII));
        // A path inside a missing directory must come back with success false rather than throw.
        Map<?, ?> failed = (Map<?, ?>) video("screenshot", "filePath", folder.getRoot().getPath() + "/no/such/dir.png", "format", 1, "quality", 0.5);
        assertEquals(false, failed.get("success"));

        // After dispose the video channel must stop answering: the call is expected to throw
        // IllegalArgumentException, and falling through fails the test.
        view.dispose();
        try {
            video("play");
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("the view's channel is still answered after dispose");
    }
}
