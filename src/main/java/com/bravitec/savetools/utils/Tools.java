/*
 * Static helpers used across the app: toasts, clipboard reads and writes, finding the first
 * http(s) link in shared text, a desktop browser user agent, a loading overlay on a view, dp and
 * px conversions, the app version from the package manager, and date helpers. The clipboard check
 * passes getClipBoardString into getFirstLink, so an empty clipboard and text without a link both
 * give false.
 */
package com.bravitec.savetools.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bravitec.savetools.alert.CustomLoadingFactory;
import com.dyhdyh.widget.loading.bar.LoadingBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具：提示、剪贴板、链接、加载框、尺寸、版本和日期
 */
public class Tools {
    private static final String TAG = "MyTag";
    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    /**
     * A desktop Chrome user agent, for loading a page as a desktop browser would.
     */
    private static final String PC_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    //剪贴板的文字，没有时返回 null
    public static String getClipBoardString(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        // Null when there is no clip, no item, or a first item without text, such as one that
        // holds only a URI.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return null;
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static Boolean isClipBoardContainsUrl(Context context) {
        return getFirstLink(getClipBoardString(context)) != null;
    }

    public static boolean copyStr(String text, Context context) {
        // Null or empty text is refused and the clipboard is left as it was.
        if (text == null || text.isEmpty()) {
            return false;
        }
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is only a description the system may show; pasting uses the text
        // itself.
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    //分享文字中的第一个 http(s) 链接，没有时返回 null
    public static String getFirstLink(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = LINK.matcher(text);
        // Only the first match is returned; any later links are ignored.
        return matcher.find() ? matcher.group() : null;
    }

    public static String getPCUserAgent() {
        return PC_USER_AGENT;
    }

    //在 view 上显示加载框
    public static void showLoading(String message, View view) {
        CustomLoadingFactory factory = new CustomLoadingFactory();
        factory.setTips(message);
        // Each call makes a new factory and bar; hideLoading cancels it by the same view.
        LoadingBar.make(view, factory).show();
    }

    public static void hideLoading(View view) {
        LoadingBar.cancel(view);
    }

    public static int px2dip(Context context, float px) {
        // Adding 0.5 before truncating rounds to the nearest whole dp, e.g. 1080px at density 3.0
        // gives 360.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //屏幕宽度，单位 dp
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With widthPixels 1080 and density 2.75 this gives (int)(392.7 + 0.5) = 393.
        return px2dip(context, metrics.widthPixels);
    }

    //dp 转 px
    public static int getDpSize(int dp, Context context) {
        // The same rounding in the other direction, e.g. 16dp at density 2.75 is (int)(44 + 0.5) =
        // 44.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // An empty string when package info can't be read.
        return info == null ? "" : info.versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // getLongVersionCode needs API 28 or later; the result is 0 when package info can't be
        // read.
        return info == null ? 0 : info.getLongVersionCode();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "获取版本信息失败：" + e.getMessage());
            return null;
        }
    }

    //从 end 到 now 过去的整天数
    public static int expiredDays(Date end, Date now) {
        // now minus end, truncated toward zero: an end 36 hours before now gives 1, and an end
        // still in the future gives 0 or a negative count.
        return (int) TimeUnit.MILLISECONDS.toDays(now.getTime() - end.getTime());
    }

    //用于文件名的时间，如 20240101120000
    public static String getDateTime() {
        // Uses the device's time zone at call time; two calls within the same second give the same
        // string.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }
}
