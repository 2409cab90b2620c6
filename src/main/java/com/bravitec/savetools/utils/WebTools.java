/*
 * Reads the HTML of the page a WebView shows by running a script that returns the document's outer
 * HTML, parses it with jsoup against the page URL, and turns media links into results. analyseWeb
 * makes a picture task per distinct img src and a video task per distinct video or source src;
 * analyseVkComUrl reports the first link whose address contains /video. Both report through
 * callbacks that run later on the main thread, after the script result arrives, not before the
 * methods return.
 */
package com.bravitec.savetools.utils;

import android.util.Log;
import android.webkit.WebView;

import com.bravitec.savetools.model.FileType;
import com.bravitec.savetools.model.TaskModel;

import org.json.JSONException;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 网页分析：读出 WebView 当前页面的 HTML，找出其中的图片和视频地址
 */
public class WebTools {
    private static final String TAG = "MyTag";
    /**
     * Evaluated as a script expression; its string value comes back JSON-encoded.
     */
    private static final String GET_HTML = "document.documentElement.outerHTML";

    public interface TaskResultCallBack {
        void getTasks(List<TaskModel> tasks);
    }

    public interface vkComVideoUrlCallback {
        void videoUrl(String url);
    }

    /**
     * 每个不同的图片(img)和视频(video/source)地址生成一个任务，地址按页面补全为绝对地址，空的和非http的跳过
     */
    public static void analyseWeb(WebView webView, TaskResultCallBack callBack) {
        // Read before the script runs, so relative links resolve against the page that was showing
        // at the time of the call.
        String pageUrl = webView.getUrl();
        webView.evaluateJavascript(GET_HTML, value -> {
            Document document = parse(value, pageUrl);
            List<TaskModel> tasks = new ArrayList<>();
            for (String url : links(document, "img[src]", "src")) {
                // Pictures come first in the list and videos after them, each in page order.
                tasks.add(new TaskModel(url, FileType.PIC));
            }
            Set<String> videos = links(document, "video[src]", "src");
            // Adding to the same set drops a source address already seen on a video tag.
            videos.addAll(links(document, "video source[src]", "src"));
            for (String url : videos) {
                tasks.add(new TaskModel(url, FileType.VIDEO));
            }
            callBack.getTasks(tasks);
        });
    }

    /**
     * vk.com 页面：返回第一个视频页面的链接，没有时返回 null
     */
    public static void analyseVkComUrl(WebView webView, vkComVideoUrlCallback callback) {
        String pageUrl = webView.getUrl();
        webView.evaluateJavascript(GET_HTML, value -> {
            for (String url : links(parse(value, pageUrl), "a[href]", "href")) {
                if (url.contains("/video")) {
                    callback.videoUrl(url);
                    return;
                }
            }
            callback.videoUrl(null);
        });
    }

    //evaluateJavascript 返回的是 JSON 字符串
    private static Document parse(String value, String pageUrl) {
        // Starts empty, so a failed or non-string result parses to an empty document: analyseWeb
        // then reports no tasks and analyseVkComUrl reports null.
        String html = "";
        try {
            Object decoded = new JSONTokener(value).nextValue();
            // A null script result decodes to JSONObject.NULL, not a String, and is skipped.
            if (decoded instanceof String) {
                html = (String) decoded;
            }
        } catch (JSONException e) {
            Log.d(TAG, "网页内容解析失败：" + e.getMessage());
        }
        // The base URL lets absUrl resolve relative addresses; with no page URL they resolve to an
        // empty string and get filtered out.
        return Jsoup.parse(html, pageUrl == null ? "" : pageUrl);
    }

    private static Set<String> links(Document document, String query, String attr) {
        // A linked set, so duplicates collapse and first-seen order is kept.
        Set<String> urls = new LinkedHashSet<>();
        for (Element element : document.select(query)) {
            String url = element.absUrl(attr);
            // Both checks are needed: an empty attribute would otherwise resolve to the page URL
            // itself, and the prefix test drops data: and other non-web schemes.
            if (!element.attr(attr).trim().isEmpty() && url.startsWith("http")) {
                urls.add(url);
            }
        }
        return urls;
    }
}
