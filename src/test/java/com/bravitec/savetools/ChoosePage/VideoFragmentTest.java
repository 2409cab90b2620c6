/*
 * Drives the video tab of the choose screen for web/videos.html. It checks the first video's
 * preview, play and pause on tapping the container, and the next video button, whose counter wraps
 * from 4/4 back to 1/4. It also checks saving a whole mp4, saving an m3u8 playlist as its segments
 * joined into one file, and a failed save of a missing video. chooseScreen prepares a decoded
 * frame and the image permission before signing in and opening the page, so every test begins on a
 * settled choose screen.
 */
package com.bravitec.savetools.ChoosePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.Login.LoginActivityTest;
import com.bravitec.savetools.R;
import com.bravitec.savetools.WebPages;
import com.bravitec.savetools.utils.FileTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

/** The videos of web/videos.html, in the order they are found: first.mp4, index.m3u8, missing.mp4, second.mp4. */
@RunWith(AppTestRunner.class)
public class VideoFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final WebPages web = new WebPages();
    private Host host;

    @Before
    public void chooseScreen() {
        // The frame a video decoder would give for the first video; Robolectric decodes none.
        ShadowMediaMetadataRetriever.addFrame(web.url("/bytes/30000/first.mp4"), new Hashtable<>(), 0,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Granted before the choose screen opens, unlike in ChooseActivityTest, where the storage
        // prompt then shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        host = LoginActivityTest.startSignedIn("13100131000");
        host.type("editV", web.url("/web/videos.html"));
        host.tap("网页打开");
        host.tap("保存");
        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
        // The extra 500 ms lets the first video's preview finish loading before the tests read it.
        host.settle(500);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return host.top().findViewById(id);
    }

    @Test
    public void previewPlayPauseAndNextVideo() {
        // The preview must show a drawable, fed by the frame registered above; the no video text
        // stays hidden.
        assertNotNull(((ImageView) view(R.id.pre_image)).getDrawable());
        assertEquals(View.GONE, view(R.id.no_video_text_view).getVisibility());
        // The label counts position over total: video 1 of the 4.
        assertEquals("下一个视频(1/4)", text(R.id.choose_next_btn));

        ShadowVideoView video = shadowOf((VideoView) view(R.id.video_view));
        // The container toggles playback: the first tap starts the video, the second pauses it.
        host.tap("video_container");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        host.tap("video_container");
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        host.tap("下一个视频(1/4)");
        // One step on, the player holds index.m3u8, the second video.
        assertTrue(video.getVideoURIString().endsWith("index.m3u8"));
        host.tap("下一个视频(2/4)");
        // missing.mp4 is third; the no video text must become visible within 5 s.
        assertTrue(host.waitFor(() -> view(R.id.no_video_text_view).getVisibility() == View.VISIBLE, 5000));
        host.tap("下一个视频(3/4)");
        host.tap("下一个视频(4/4)");
        // Past 4/4 the counter wraps to 1/4 and the player returns to first.mp4.
        assertEquals("下一个视频(1/4)", text(R.id.choose_next_btn));
        assertTrue(video.getVideoURIString().endsWith("first.mp4"));
    }

    @Test
    public void savesVideosAndJoinsM3u8SegmentsOrSaysTheSaveFailed() throws Exception {
        host.tap("保存视频");
        // Right after the tap, the button shows progress as 0 of 100 and returns to its own label
        // once the success toast appears.
        assertEquals("保存中(0/100)", text(R.id.save_video_btn));
        assertTrue(host.waitFor(() -> "视频保存成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("保存视频", text(R.id.save_video_btn));

        host.tap("下一个视频(1/4)");
        // Clearing the first success toast keeps it from answering the wait for the m3u8 save.
        ShadowToast.reset();
        host.tap("保存视频");
        assertTrue(host.waitFor(() -> "视频保存成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Scans the save folder for a file holding the two segment texts joined in order, and one
        // of 30000 bytes, the size in first.mp4's URL; isFile guards the read against folders.
        boolean joined = false;
        boolean whole = false;
        for (File saved : new File(FileTools.getSavePath()).listFiles()) {
            joined |= saved.isFile() && "first segment;second segment.".equals(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            whole |= saved.length() == 30000;
        }
        assertTrue(joined);
        assertTrue(whole);

        // From index.m3u8 this moves to missing.mp4, whose save must fail; its failure toast
        // differs from the success toast, so no reset is needed first.
        host.tap("下一个视频(2/4)");
        host.tap("保存视频");
        assertTrue(host.waitFor(() -> "视频保存失败，请重试！".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
