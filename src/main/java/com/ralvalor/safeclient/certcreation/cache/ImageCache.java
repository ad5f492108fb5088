/*
 * Holds, in one lazily created shared instance, the selfie and ID photo strings and their types
 * collected during registration. It also manages the two photo files at fixed paths on external
 * storage. The static helpers compress those files in place. clearID deletes the ID-related files
 * and directories left behind by identity capture.
 */
package com.ralvalor.safeclient.certcreation.cache;

import android.content.Context;
import android.os.Environment;

import cn.cloudwalk.libproject.util.Util;

import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileCallback;

import java.io.File;
import java.net.URLEncoder;

/**
 * 图片缓存类: 用于保存注册过程中的本人照片和证件照片
 */
public class ImageCache {
    /**
     * 本人正面照片
     */
    private String selfie;
    /**
     * 证件照片
     */
    private String id;

    public String getSelfie() {
        return selfie;
    }

    /**
     * selfie 压缩
     */
    public static void compressSelfie(){
        compressFile(PATH_SELFIE);
    }

    /**
     * id img 压缩
     */
    public static void compressIDImage(){
       compressFile(PATH_ID_IMG);
    }

    // 压缩后覆盖原文件
    private static void compressFile(String filePath){
        // Pointing outfile at the source path makes Tiny write the compressed image over the
        // original. The callback ignores its arguments, so the caller learns nothing about success
        // or failure.
        Tiny.FileCompressOptions compressOptions = new Tiny.FileCompressOptions();
        compressOptions.outfile = filePath;
        Tiny.getInstance().source(filePath).asFile().withOptions(compressOptions).compress(new FileCallback() {
            @Override
            public void callback(boolean isSuccess, String outfile) {

            }
        });
    }

    /**
     * @param selfieType 本人照片类型
     * @param selfie     本人照片
     * @param encode     boolean 是否url编码
     */
    public void setSelfie(int selfieType, String selfie, boolean encode) {
        if (encode) {
            // URLEncoder.encode without a charset uses the platform default encoding, and it
            // escapes characters such as + to %2B and / to %2F.
            this.selfie = URLEncoder.encode(selfie);
        } else {
            this.selfie = selfie;
        }
        this.selfieType = selfieType;
    }

    public String getId() {
        return id;
    }

    /**
     * Unlike setSelfie, the id string is stored exactly as given, with no URL encoding.
     */
    public void setId(int idType, String id) {
        this.id = id;
        this.idType = idType;
    }

    private int selfieType;
    private int idType;

    private static ImageCache cache;

    private ImageCache() {
    }

    /**
     * Creates the instance on the first call and again after clear(), and returns that same
     * instance in between.
     */
    public static ImageCache getInstance() {
        if (cache == null) {
            cache = new ImageCache();
        }
        return cache;
    }

    /**
     * 置空单例，下次getInstance时重新创建
     */
    public void clear() {
        // Only the static reference is dropped. Callers still holding the old object keep seeing
        // its selfie and id, while the next getInstance returns an empty instance.
        cache = null;
    }

    /**
     * Both paths are built once, when the class loads, from the external storage root:
     * <root>/selfie.jpg and <root>/id_img.jpg.
     */
    public static final String PATH_SELFIE = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "selfie.jpg";
    public static final String PATH_ID_IMG = Environment.getExternalStorageDirectory().getPath() + File.separator +
            "id_img.jpg";

    /**
     * 清除证件认证过程中留下的本地缓存文件
     */
    public void clearID(Context context) {
        //1.证件照片目录
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "yishu");
        // deleteDir ends by deleting dir itself, so the whole folder is removed, not just its
        // contents.
        deleteDir(file);

        //2.云从缓存的证件正反面照片
        deleteYuncongCache(context);

        //3.alpha/SIDCard 目录下文件名含变量，直接删除整个目录
        File sidCardDir = new File(Environment.getExternalStorageDirectory() + File.separator + "alpha" + File.separator + "SIDCard");
        deleteDir(sidCardDir);
        //删除id证件照片文件
        File idImgFile = new File(PATH_ID_IMG);
        // File.delete returns false instead of throwing when the file is absent, and the result is
        // ignored, so a missing ID image is not an error.
        idImgFile.delete();

    }


    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param dir 将要删除的文件目录
     * @return boolean Returns "true" if all deletions were successful.
     * If a deletion fails, the method stops attempting to
     * delete and returns "false".
     */
    private static boolean deleteDir(File dir) {
        // For a plain file or a missing path, isDirectory is false and only the final delete runs,
        // which returns false for a missing path.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    // The first failure ends the walk, leaving any remaining children and the
                    // directory itself in place.
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Both photo names are resolved inside the disk cache directory returned by the library Util.
     * Any exception is only printed, so a failed cleanup never reaches the caller.
     */
    private static void deleteYuncongCache (Context context){
         String frontPath = null;
         String backPath = null;
        try {
            frontPath = Util.getDiskCacheDir(context) + "/" + "frontphoto.jpg";
            backPath = Util.getDiskCacheDir(context) + "/" + "backphoto.jpg";
            File f1 = new File(frontPath);
            File f2 = new File(backPath);
            if (f1.exists()) {
                f1.delete();
            }
            if (f2.exists()) {
                f2.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
