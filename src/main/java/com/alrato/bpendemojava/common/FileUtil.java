/*
 * Builds a folder path under the external storage directory, obtained through PrivacyProxyCall,
 * and offers helpers that create a folder or an empty file. The paths are static and computed
 * once, when the class loads.
 */
package com.alrato.bpendemojava.common;

import android.util.Log;

import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static String FOLD_PATH =
            PrivacyProxyCall.Proxy.getExternalStorageDirectory() + "/bpendemo/";
    public static String FILE_NAME = "store.txt";

    public static  String FILE_PATH =FOLD_PATH+"/"+ FILE_NAME;



    /**
     * Returns the absolute path with a trailing slash whether or not mkdirs succeeded; the outcome
     * only appears in the log.
     */
    public static String createFold(){
        File fold = new File(FOLD_PATH);
        if(!fold.exists()){
            boolean result = fold.mkdirs();
            Log.d("PointStore","createFold 111 "+result);
            return fold.getAbsolutePath()+"/";
        }else {
            Log.d("PointStore","createFold 222 ");

            return fold.getAbsolutePath()+"/";
        }
    }

    public static String createFold(String picPath){
        File fold = new File(picPath);
        if(!fold.exists()){
            boolean result = fold.mkdirs();
            Log.d("PointStore","createFold 111 "+result);
            return fold.getAbsolutePath()+"/";
        }else {
            Log.d("PointStore","createFold 222 ");

            return fold.getAbsolutePath()+"/";
        }
    }


    /**
     * Returns true only when the file did not exist and createNewFile threw no IOException; an
     * existing file gives false.
     */
    public static boolean createFile(String foldname,String fileName){

        File fold = new File(foldname,fileName);
        if(!fold.exists()){
            try {
                fold.createNewFile();
                return true;
            } catch (IOException e) {
                Log.d("PointStore","createFile 1111 "+e.getMessage());

                return  false;
            }

        }
        return  false;
    }
}
