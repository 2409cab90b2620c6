/*
 * Drives the choose screen through Host against pages served by WebPages, checking two things: how
 * the media found on a page are split and ordered with a one-time storage prompt, and how chosen
 * pictures are saved to the album. Each test starts signed in (start), then choose() enters a page
 * URL on the web page screen, taps save and waits for ChooseActivity. The second test follows the
 * picture save button from a refused permission through an empty choice and a full save to a
 * failed save. It checks the saved files against their downloaded sources.
 */
package com.bravitec.savetools.ChoosePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.Login.LoginActivityTest;
import com.bravitec.savetools.R;
import com.bravitec.savetools.WebPages;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.DownLoadManager;
import com.bravitec.savetools.utils.FileTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ChooseActivityTest {
    /**
     * The first test searches the screen dump for this text to see the prompt on the first visit
     * and its absence on the second.
     */
    private static final String PERMISSION_PROMPT = "保存图片或者视频需要您授权存储权限";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final WebPages web = new WebPages();
    private Host host;

    @Before
    public void start() {
        // Each test gets a fresh Host, which LoginActivityTest.startSignedIn returns for this
        // phone number.
        host = LoginActivityTest.startSignedIn("13200132000");
    }

    /** Saves a page from the web page screen, which opens the choose screen with what it found. */
    private void choose(String page) {
        host.type("editV", web.url(page));
        host.tap("网页打开");
        host.tap("保存");
        // waitFor gives false after 20000 ms, so a page that never opens the choose screen fails
        // here rather than in a later tap.
        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
    }

    /** What the download manager, which outlives every screen, holds in a field. */
    private static Object managerField(String name) {
        // Reflection reads a private field of the singleton; a missing field becomes an
        // AssertionError, so the test fails instead of passing silently.
        try {
            Field field = DownLoadManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(DownLoadManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<TaskModel> pictures() {
        // Assumes the recycle_choose list on the top screen uses ChoosePicAdapter; getList gives
        // the TaskModels in display order.
        return ((ChoosePicAdapter) ((RecyclerView) host.top().findViewById(R.id.recycle_choose)).getAdapter()).getList();
    }

    @Test
    public void splitsAndOrdersWhatWasFoundAndAsksForPermissionOnce() {
        choose("/web/post.html");
        assertTrue(host.screen().contains(PERMISSION_PROMPT));
        host.tap("取消");
        // Dismissing the prompt leaves the pager on item 1, with the right nav button and the next
        // video button hidden.
        assertEquals(1, ((ViewPager) host.top().findViewById(R.id.chooseVP)).getCurrentItem());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.nav_right_button).getVisibility());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.choose_next_btn).getVisibility());

        host.tap("图片");
        assertTrue(host.view("全选").isShown());
        List<TaskModel> pictures = pictures();
        // post.html yields two pictures, and big.jpg must come before small.jpg.
        assertEquals(2, pictures.size());
        assertTrue(pictures.get(0).getUrl().endsWith("/big.jpg"));
        assertTrue(pictures.get(1).getUrl().endsWith("/small.jpg"));

        host.back();
        // Once the choose screen is left, the download manager must keep no updateResultListener,
        // so it holds no reference to the closed screen.
        assertNull(managerField("updateResultListener"));
        host.tap("保存");
        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
        // A second save of the same page shows no prompt, so the app asks only once.
        assertFalse(host.screen().contains(PERMISSION_PROMPT));
    }

    @Test
    public void savesTheChosenPicturesToTheAlbum() {
        choose("/web/post.html");
        host.tap("取消");
        host.tap("图片");

        // The label counts chosen pictures over all pictures: 0 of 2 here.
        host.tap("(0/2)保存图片");
        host.tap("去授权");
        // Without the permission, the save button leads to a dialog whose button sends an
        // application details settings intent out of the app, which Host records in leftTheApp.
        assertTrue(host.leftTheApp().get(0).contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));

        // Grants the permission directly on the shadow application, as if the user had allowed it
        // in settings.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        host.tap("(0/2)保存图片");
        // With the permission granted and nothing chosen, the save gives this toast instead of
        // saving.
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());

        // Tapping a picture's size label chooses it, and the button count goes from 0 to 1.
        host.tap("19KB");
        assertEquals("(1/2)保存图片", host.text("save_pic_btn"));
        host.tap("全选");
        host.tap("(2/2)保存图片");
        // Saving runs in the background, so the test waits up to 10 s for the success toast.
        assertTrue(host.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        for (TaskModel picture : pictures()) {
            // Each saved copy must match its downloaded source in length and must have been handed
            // to the media scanner.
            File saved = new File(FileTools.getSavePath() + picture.getFileName());
            assertEquals(new File(picture.getPath()).length(), saved.length());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        }

        // Clearing toasts keeps the earlier success toast from answering the next wait.
        ShadowToast.reset();
        // With the first source file deleted, saving both pictures must fail.
        assertTrue(new File(pictures().get(0).getPath()).delete());
        host.tap("(2/2)保存图片");
        assertTrue(host.waitFor(() -> "保存失败，请重试！".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The choice survives the failed save at 2/2; deselecting all returns the label to 0/2.
        host.tap("取消全选");
        assertEquals("(0/2)保存图片", host.text("save_pic_btn"));
    }
}
