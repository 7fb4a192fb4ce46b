/*
 * Stand-in for the video SDK's client settings. The maker's servers can't be had: a video id
 * (vid) is looked up as <vid>.mp4 in the folder that the system property "polyv.videos" names.
 * An account is accepted when its user id, secret key and read token are all given. The config
 * string of settingsWithConfigString is "userId,secretKey,readToken,writeToken", AES/CBC/PKCS5
 * encrypted with aesKey and iv (both 16 characters) and Base64 encoded.
 */
package com.easefun.polyvsdk;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PolyvSDKClient {
    private static final PolyvSDKClient INSTANCE = new PolyvSDKClient();

    private String userId;
    private boolean initialized = false;

    public static PolyvSDKClient getInstance() {
        return INSTANCE;
    }

    public boolean settingsWithUserid(String userId, String secretKey, String readToken, String writeToken) {
        boolean accepted = !isEmpty(userId) && !isEmpty(secretKey) && !isEmpty(readToken);
        this.userId = accepted ? userId : null;
        return accepted;
    }

    /** Applies an encrypted config string; false when it can't be decrypted or names no account. */
    public boolean settingsWithConfigString(String config, String aesKey, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            String[] f = new String(cipher.doFinal(Base64.decode(config, Base64.DEFAULT)), StandardCharsets.UTF_8).split(",", -1);
            return f.length == 4 && settingsWithUserid(f[0], f[1], f[2], f[3]);
        } catch (Exception e) {
            userId = null;
            return false;
        }
    }

    public void initSetting(Context context) {
        initialized = userId != null;
    }

    /** The file of a video id, or null before an accepted account is set up or when there is none. */
    public File findVideo(String vid) {
        String folder = System.getProperty("polyv.videos");
        if (!initialized || folder == null) {
            return null;
        }
        File video = new File(folder, vid + ".mp4");
        return video.isFile() ? video : null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
