/*
 * Checks the app's helper code under Robolectric: text and number helpers, SPTools preferences,
 * and TaskModel copies through a Parcel and through SPTools storage. The download test serves m3u8
 * files through the WebPages rule and starts two downloads back to back on the one DownLoadManager
 * instance. It then waits with Host.waitFor, up to a limit of 10000, until the Heard listeners
 * have recorded both outcomes. Every test shares the Robolectric application Context.
 */
package com.bravitec.savetools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.WebPages;
import com.bravitec.savetools.model.FileType;
import com.bravitec.savetools.model.TaskModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class UtilsTest {
    /**
     * The Robolectric application, passed to each SPTools and Tools call that takes a Context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Serves the index.m3u8 and broken.m3u8 playlists that web.url turns into addresses for the
     * download test.
     */
    @Rule
    public final WebPages web = new WebPages();

    /** What a download's listener heard. */
    private static class Heard implements DownLoadListener {
        /**
         * Both stay null until the matching callback runs, so the waiting condition and the later
         * null checks tell which outcome each download reported.
         */
        List<TaskModel> finished;
        String failed;

        /**
         * Start and progress are not checked, so these callbacks record nothing.
         */
        public void onStart() {
        }

        public void onProgress(int progress) {
        }

        public void onFinish(List<TaskModel> tasks) {
            finished = tasks;
        }

        public void onFail(String reason) {
            failed = reason;
        }
    }

    @Test
    public void firstLinkOfASharedText() {
        // The link is expected to end at the space before the trailing text.
        assertEquals("https://v.douyin.com/iRNBho6u/", Tools.getFirstLink("7.43 复制打开抖音，看看【作品】https://v.douyin.com/iRNBho6u/ 复制此链接"));
        // Only the first of the two links is returned, and it stops at the full-width comma while
        // keeping its query c=1.
        assertEquals("http://xhslink.com/a/b?c=1", Tools.getFirstLink("小红书http://xhslink.com/a/b?c=1，复制后打开 https://second.example/"));
        // A www address without a scheme does not count as a link, and null text gives null rather
        // than throwing.
        assertNull(Tools.getFirstLink("没有链接的文字 www.example.com"));
        assertNull(Tools.getFirstLink(null));
        assertFalse(Tools.copyStr("", app));
    }

    @Test
    public void sizesDaysAndM3u8Addresses() {
        // Worked sizes: 1023 stays in bytes; 20000 / 1024 = 19.53 gives 19KB with no decimals;
        // 1572864 is exactly 1.5 × 1048576; 3 GiB shows two decimals.
        assertEquals("1023B", FileTools.getPrintSize(1023));
        assertEquals("19KB", FileTools.getPrintSize(20000));
        assertEquals("1.5MB", FileTools.getPrintSize(1572864));
        // The 3L literal keeps the product a long: 3 × 1024³ = 3221225472 is beyond the int
        // maximum of 2147483647.
        assertEquals("3.00GB", FileTools.getPrintSize(3L * 1024 * 1024 * 1024));
        Date now = new Date();
        // 73 hours is 3.04 days and 23 hours is 0.96 days, so whole days are expected to be
        // counted down to 3 and to 0.
        assertEquals(3, Tools.expiredDays(new Date(now.getTime() - TimeUnit.HOURS.toMillis(73)), now));
        assertEquals(0, Tools.expiredDays(new Date(now.getTime() - TimeUnit.HOURS.toMillis(23)), now));
        // The upper-case INDEX.M3U8 must still match, so the suffix test ignores case.
        assertTrue(M3U8Downloader.isM3U8Url("https://cdn.example/v/INDEX.M3U8"));
        assertFalse(M3U8Downloader.isM3U8Url("https://cdn.example/v/a.mp4"));
        assertFalse(M3U8Downloader.isM3U8Url(null));
        // The query and the file name are dropped, leaving everything up to and including the last
        // slash before them.
        assertEquals("https://cdn.example/v/hls/", M3U8Downloader.getPreUrl("https://cdn.example/v/hls/index.m3u8?sign=1"));
    }

    @Test
    public void loginRecordsOfSPTools() {
        // With no saved login time, the login counts as out of time.
        assertTrue(SPTools.loginOutOfTime(app));
        SPTools.saveLoginTime(app);
        assertFalse(SPTools.loginOutOfTime(app));

        // The free-use flag is expected to count only under login method "2": the same saved flag
        // reads false under method "1".
        SPTools.saveLoginMethod(app, "1");
        SPTools.saveHaveUseFree(app, true);
        assertFalse(SPTools.haveUsedFreeService(app));
        SPTools.saveLoginMethod(app, "2");
        SPTools.saveHaveUseFree(app, true);
        assertTrue(SPTools.haveUsedFreeService(app));

        SPTools.saveLoginAccount(app, "13800138000");
        // Saving null must clear the earlier account, not keep it.
        SPTools.saveLoginAccount(app, null);
        assertNull(SPTools.getLoginAccount(app));
    }

    @Test
    public void tasksSurviveAParcelAndStorage() {
        TaskModel task = new TaskModel("https://img.example/a.png", FileType.VIDEO);
        task.setSelected(true);
        task.setbSize(2048);
        task.setPath("/tmp/a.mp4");
        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; without this, createFromParcel would start reading at
        // the end of the data.
        parcel.setDataPosition(0);
        TaskModel copy = TaskModel.CREATOR.createFromParcel(parcel);
        // The original and the copy are compared through their toString output.
        assertEquals(task.toString(), copy.toString());
        // The name must end in .mp4 even though the URL ends in .png.
        assertTrue(copy.getFileName().endsWith(".mp4"));

        SPTools.saveTaskList(app, Collections.singletonList(task));
        List<TaskModel> stored = SPTools.getTaskList(app);
        assertEquals(task.toString(), stored.get(0).toString());
        // A task read from JSON that has no done field must report that it is not done.
        assertFalse(new com.google.gson.Gson().fromJson("{\"url\":\"https://img.example/b.png\"}", TaskModel.class).getDone());
    }

    @Test
    public void m3u8DownloadsAtOnceReportToTheirOwnListenersAndAMissingSegmentFails() {
        TaskModel whole = new TaskModel(web.url("/web/video/index.m3u8"), FileType.VIDEO);
        TaskModel broken = new TaskModel(web.url("/web/video/broken.m3u8"), FileType.VIDEO);
        Heard first = new Heard();
        Heard second = new Heard();
        DownLoadManager.getInstance().startDownLoadM3U8Video(whole, first);
        DownLoadManager.getInstance().startDownLoadM3U8Video(broken, second);
        // waitFor is expected to return true once both downloads have reported within the limit.
        assertTrue(new Host().waitFor(() -> first.finished != null && second.failed != null, 10000));
        // assertSame checks that the finished list holds the very TaskModel object that was passed
        // in, not an equal copy.
        assertSame(whole, first.finished.get(0));
        assertNull(first.failed);
        assertNull(second.finished);
        // A download that fails on a missing segment must leave no file at its save path.
        assertFalse(new File(broken.getSaveVideoPath()).exists());
    }
}
