/*
 * Produces timestamped media file names, locates and creates the album directory under the public
 * DCIM folder and an app-specific temp directory, and copies files into that album. saveTaskFiles
 * ties these together. On a background thread it resolves getSavePath and runs copyFile for each
 * task. It then hands each copied file to scanMediaToPhotos and posts a success or failure toast
 * back to the main looper. getPrintSize formats byte counts for display, and deleteFileOrFolder
 * removes whole directory trees; neither touches the save path.
 */
package com.bravitec.savetools.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bravitec.savetools.model.FileType;
import com.bravitec.savetools.model.TaskModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class FileTools {
    private final static String TAG = "MyTag";

    //生成新的文件名
    public static String createFileName(FileType type) {
        if (type == FileType.VIDEO) {
            return createVideoName();
        }
        return createPictureName();
    }

    public static String createVideoName() {
        String dateTime = Tools.getDateTime();
        // Six characters from a 36-symbol alphabet keep names distinct when two files share the
        // same date-time string.
        String randomString = getRandomString(6);
        return dateTime + randomString + ".mp4";
    }

    public static String createPictureName() {
        String dateTime = Tools.getDateTime();
        String randomString = getRandomString(6);
        return dateTime + randomString + ".jpg";
    }

    // 在文件管理器中打开指定目录
    public static void openFolder(String folderPath, Context context) {
        File folder = new File(folderPath);
        // A missing folder returns silently without starting anything.
        if (!folder.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context passed in may not be an Activity; the viewer is
        // allowed to read the folder's content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FileProvider throws IllegalArgumentException when the folder lies outside the paths
        // configured for this authority, and that exception is not caught here.
        Uri uri = FileProvider.getUriForFile(context, "com.bravitec.savetools.fileProvider", folder);
        intent.setDataAndType(uri, "*/*");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    //创建存储目录
    public static void makePhotoDirection() {
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        // Resolves to the same album directory that getSavePath builds and returns; the mkdirs
        // result is ignored.
        File newFile = new File(dcim, "/00一键存图/media/一键存图相册/");
        // 目录不存在则创建
        if (!newFile.exists() && !newFile.isDirectory()) {
            newFile.mkdirs();
        }
    }

    public static String getTempFilePath(Context context) {
        // The trailing "/" lets callers append a file name directly; the directory lives in the
        // app's own external files area.
        String path = context.getExternalFilesDir("saveTemp").getAbsolutePath() + "/";
        File newFile = new File(path);
        if (!newFile.exists() && !newFile.isDirectory()) {
            newFile.mkdirs();
        }
        return path;
    }


    //保存任务列表的文件到本地相册
    public static void saveTaskFiles(List<TaskModel> tasks, Context context) {
        // The handler is bound to the main looper, so the toast runs on the UI thread even though
        // the copying runs on saveFileThread.
        Handler mHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run () {
                Log.d(TAG, "保存文件线程开始！");
                String savePath = getSavePath();
                // Tasks run in order; a failed copy is neither scanned nor logged as a success, and
                // the final toast says the save failed.
                boolean allCopied = true;
                // The list is read on the background thread, so the caller must not change it
                // until the save ends; an empty list copies nothing and still reports success.
                for (TaskModel task : tasks) {
                    // The target is the album path plus the task's file name, so a file already
                    // there with that name is overwritten.
                    String newPath = savePath + task.getFileName();
                    if (!copyFile(task.getPath(), newPath)) {
                        allCopied = false;
                        continue;
                    }
                    scanMediaToPhotos(newPath, context);
                    Log.d(TAG, "任务成功：" + task);
                }
                Log.d(TAG, "保存文件线程结束！");
                final boolean saved = allCopied;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //执行的代码
                        Log.d(TAG, "Toast 保存成功：" + saved);
                        Tools.showToast(saved ? "保存成功" : "保存失败，请重试！", context);
                    }
                });
            }
        }, "saveFileThread");
        thread.start();
    }

    // 获取需要保存的根目录
    public static String getSavePath() {
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String savePath = dcim + "/00一键存图/media/" + "一键存图相册/";
        File newFile = new File(savePath);
        // 目录不存在则创建
        if (!newFile.exists() && !newFile.isDirectory()) {
            boolean mkdirs = newFile.mkdirs();
            Log.i(TAG, "创建文件夹是否成功：" + mkdirs);
        }
        return savePath;
    }

    //添加文件到相册
    public static void scanMediaToPhotos(String filePath, Context context) {
        // Null MIME types let the scanner infer the type from the extension; the scan is
        // asynchronous and its callback only logs.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("TAG", "添加进相册成功：" + path);
                    }
                }
        );
    }

    /**
     * 复制单个文件
     *
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     * @return boolean
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            // The source is checked before the output file is opened, so a missing source leaves
            // no empty file at newPath.
            File outFile = new File(newPath);
            File file = new File(oldPath);
            if (file.exists()) {
                // Opening the output truncates any existing file at newPath, and it throws if the
                // parent directory is missing, which ends in false.
                try (InputStream fileInputStream = new FileInputStream(oldPath);
                     OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(outFile))) {
                    byte[] buffer = new byte[1444];
                    int byteSum = 0;
                    int byteCount;
                    while ((byteCount = fileInputStream.read(buffer)) != -1) { //循环从输入流读取 buffer字节
                        byteSum += byteCount; //字节数 文件大小
                        // byteSum only feeds this printout; it has no effect on the result.
                        System.out.println(byteSum);
                        fileOutputStream.write(buffer, 0, byteCount); //将读取的输入流写入到输出流
                    }
                }
                // Both streams are closed here, on success and on an exception alike.
                return true;
            } else {
                Log.w("Jason", String.format("文件(%s)不存在。", oldPath));
            }
        } catch (Exception e) {
            Log.d("jason", "复制单个文件操作出错");
            e.printStackTrace();
        }
        return false;
    }

    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    // 生成一个随机字串 指定它的长度
    private static String getRandomString(int length) {
        // A fresh Random is made on each call; a length of 0 gives an empty string.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }


    // 将字节转换为一个带有单位的文件长度的字符串
    public static String getPrintSize(long size) {
        // Uses integer division at each step, e.g. 1,572,864 gives 1536 KB, then 15 tenths of a
        // MB, shown as "1.5MB"; GB keeps two decimals, e.g. "1.05GB".
        if (size < 1024) {
            return String.valueOf(size) + "B";
        } else {
            size = size / 1024;
        }
        // 如果原字节数除于1024之后，少于1024，则可以直接以KB作为单位
        // 因为还没有到达要使用另一个单位的时候
        // 接下去以此类推
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        }
        else {
            // 因为如果以MB为单位的话，要保留最后1位小数，
            // 因此，把此数乘以10之后的单位是0.1MB
            size = size * 10 / 1024;
        }
        // size now counts tenths of a MB, so a value below 10240 means under 1024 MB.
        if (size < 1024 * 10) {
            return String.valueOf((size / 10)) + "."
                    + String.valueOf((size % 10)) + "MB";
        }
        else {
            // 否则如果要以GB为单位的，先除于1024再保留2位小数
            size = size * 10 / 1024;
            return String.valueOf((size / 100)) + "."
                    + String.format("%02d", size % 100) + "GB";
        }
    }

    //递归删除文件夹里面所有内容
    public static void deleteFileOrFolder(File file) {

        // Children go first because File.delete fails on a non-empty directory; listFiles returns
        // null on an I/O error, and then only the final delete is tried.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFileOrFolder(f);
                }
            }
        }
        // The delete result is ignored; a path that does not exist just yields false here.
        file.delete();
    }
}
