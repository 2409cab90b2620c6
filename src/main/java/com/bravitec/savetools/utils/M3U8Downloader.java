/*
 * Downloads an HLS-style playlist and its segments into a per-instance temp folder, then
 * concatenates the segments in playlist order into filePath. download chains getIndexFile,
 * analysisIndex, downLoadIndexFile and composeFile, and the listener is told the progress after
 * each segment. The temp folder is made by the constructor and stays until the caller invokes
 * deleteTempFile.
 */
package com.bravitec.savetools.utils;

import com.bravitec.savetools.Listener.M3U8DownLoadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3U8Downloader {
    //原始的m3u8文件地址
    private String originUrlPath;
    //前缀，拼接在片段名前的网址
    private String preUrlPath;
    //本地m3u8.ts片段缓存文件存放地址
    private String rootPath;
    private String filePath;
    private M3U8DownLoadListener listener;

    private String folderPath;
    /**
     * A random hex UUID without dashes names this instance's temp folder, so downloaders sharing a
     * rootPath keep separate segment files.
     */
    private String uuid = UUID.randomUUID().toString().replaceAll("-", "");

    public static Boolean isM3U8Url(String path){

        // The substring may appear anywhere, query string included; mixed case such as ".M3u8" is
        // not recognised, and null returns false.
        Boolean flag = false;

        if (path == null) {
            return flag;
        }

        if (path.contains(".m3u8") || path.contains(".M3U8")) {
            flag = true;
        }

        return flag;
    }

    public static String getPreUrl(String urlPath){
        int begin = 0;
        // Found in either case, as isM3U8Url accepts ".M3U8" too.
        int end = urlPath.toLowerCase().indexOf(".m3u8"); // example.m3u8
        // Example: "a/b/index.m3u8?k=1" is cut to "a/b/index" and returns "a/b/". Without ".m3u8"
        // end is -1 and substring throws StringIndexOutOfBoundsException.
        String returnValue = urlPath.substring(begin , end);
        int temp = returnValue.lastIndexOf("/");
        return returnValue.substring(begin , temp + 1);
    }

    public void deleteTempFile() {
        File temp = new File(folderPath);
        // Removes the whole uuid folder and every segment file in it; the merged output survives
        // only if filePath lies outside that folder.
        FileTools.deleteFileOrFolder(temp);
    }

    /**
     * m3u8文件下载
     */
    public M3U8Downloader(String originUrlPath,String preUrlPath,String rootPath, String filePath,M3U8DownLoadListener listener) {
        this.originUrlPath = originUrlPath;
        this.preUrlPath = preUrlPath;
        this.rootPath = rootPath;
        this.listener = listener;
        this.filePath = filePath;

        this.folderPath = rootPath + File.separator + uuid;
        File file = new File(folderPath);
        // The folder is created before any download starts, so a failed download still leaves it
        // for deleteTempFile to remove.
        if (!file.exists()) file.mkdirs();
    }

    /**
     * m3u8文件下载
     */
    public String download() throws Exception {
        // Blocking network and disk I/O throughout, so on Android it must run off the main thread;
        // any failure propagates to the caller.
        List list = analysisIndex(getIndexFile());
        HashMap map = downLoadIndexFile(list);
        return composeFile(map);
    }

    /**
     * 获取index.m3u8文件
     */
    public String getIndexFile() throws Exception {
        String content = "";
        URL url = new URL(originUrlPath);
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(url.openStream(), "UTF-8"))) {
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips the server's line endings, so lines are rejoined with "\n"
                // whatever they were.
                content += line + "\n";
            }
        }
        return content;
    }

    /**
     * 解析index.m3u8文件
     */
    public List analysisIndex(String indexStr) throws Exception {
        // Matches each whole line that is neither blank, a "#" tag or comment, nor a nested
        // playlist: the segment addresses, query strings included.
        String regex = "(?m)^(?!.*\\.m3u8)[^#\\s].*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(indexStr);
        List<String> list = new ArrayList<String>();
        // Matches come out in playlist order, and that index becomes each segment's file name and
        // merge position.
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /**
     * 下载m3u8片段文件
     */
    public HashMap downLoadIndexFile(List<String> list) throws Exception {
        HashMap map = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            String path = this.folderPath + File.separator + i + ".ts";
            // The path is recorded before downloading; a failed segment fails the whole download.
            map.put(i, path);
            try {
                // Each playlist line is appended to preUrlPath, so segment lines are treated as
                // relative to it.
                downloadNet(preUrlPath + name, path);
                LogTool.info("下载m3u8片段成功：" + name);
                // Progress counts the segment just downloaded, so the last one reports 1.
                listener.onProgress((float) ((i + 1) * 1.0 / list.size()));
            } catch (Exception e) {
                LogTool.error("下载失败 m3u8片段失败：" + e.getMessage());
                throw e;
            }
        }
        return map;
    }

    /**
     * 合并文件
     */
    public String composeFile(HashMap<Integer, String> map) throws Exception {
        String fileName = filePath;
        if (map.isEmpty()) {
            // A playlist with no segments fails, without creating the output file.
            throw new Exception("m3u8 has no segments");
        }
        File file = new File(fileName);
        // Any existing file at filePath is truncated first.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] bytes = new byte[1024];
            int len;
            // Keys 0 to size-1 are exactly the ones downLoadIndexFile stored, so segments merge in
            // playlist order; a segment file that is missing is skipped.
            for (int i = 0; i < map.size(); i++) {
                String path = map.get(i);
                File f = new File(path);
                if (f.exists()) {
                    try (FileInputStream fileInputStream = new FileInputStream(f)) {
                        while ((len = fileInputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, len);
                        }
                    }
                }
            }
        }
        return fileName;
    }

    /**
     * io流下载文件
     */
    private void downloadNet(String url, String path) throws Exception {
        URL urls = new URL(url);
        try (InputStream in = urls.openConnection().getInputStream();
             FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            byte[] bytes = new byte[1204];
            int len;
            while ((len = in.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, len);
            }
        }
    }

}
