package com.bravitec.savetools;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bravitec.savetools.server.AppServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric as the app's host. Each test starts as a new process of the app would: the app's
 * singletons are fresh and the ContentProviders that the manifest declares are created, which
 * Robolectric 4.18 leaves out. startProcess() does it again within a test, keeping the app's data.
 * Each test also gets a fresh replacement of the app's server on this machine, which the app's
 * savetools.baseUrl setting points at. ImageView.setImageURI on a file fails in Robolectric 4.18, whose
 * native ImageDecoder gives no decoder for a file; FileImageView decodes the file with BitmapFactory
 * instead, and shows nothing for a file that is no picture, as a phone does.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Each class must have a static field named manager; a rename of class or field makes
     * startProcess throw IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.bravitec.savetools.Login.LoginManager",
            "com.bravitec.savetools.database.DataService",
            "com.bravitec.savetools.http.HttpManager",
            "com.bravitec.savetools.utils.DownLoadManager",
            "com.bravitec.savetools.IAP.IAPManager"};

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        // Applies to every test run by this runner.
        return new Class<?>[] {FileImageView.class};
    }

    @Implements(ImageView.class)
    public static class FileImageView extends ShadowView {
        @RealObject
        private ImageView imageView;

        @Implementation
        protected Drawable getDrawableFromUri(Uri uri) {
            // URIs that are not files keep Robolectric's own behaviour.
            if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return Shadow.directlyOn(imageView, ImageView.class, "getDrawableFromUri", ReflectionHelpers.ClassParameter.from(Uri.class, uri));
            }
            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
            // A file that is no picture decodes to null, and the view shows nothing.
            return bitmap == null ? null : new BitmapDrawable(imageView.getResources(), bitmap);
        }
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    /**
     * Replaced at the start of every test, so only one server is live at a time.
     */
    private static AppServer server;

    public static AppServer server() {
        return server;
    }

    public static class HostLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            // super first, so the application exists before startProcess reads it.
            super.beforeTest(method);
            try {
                server = AppServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set before startProcess, so singletons built afterwards reach this test's server.
            System.setProperty("savetools.baseUrl", server.url());
            startProcess();
        }

        @Override
        public void afterTest(Method method) {
            // The next test starts its own server, so this one is stopped here.
            server.stop();
            super.afterTest(method);
        }
    }

    public static void startProcess() {
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("manager");
                field.setAccessible(true);
                // Static fields are set with a null target; the next use of each singleton builds
                // a fresh one.
                field.set(null, null);
            }
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            // Each provider is created and attached as at app start; attachInfo also calls
            // onCreate. Called again, it makes new instances over the same app data.
            for (ProviderInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
