package com.bravitec.savetools;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric as the app's host. Each test starts as a new process of the app would: the app's
 * singletons are fresh and the ContentProviders that the manifest declares are created, which
 * Robolectric 4.18 leaves out. startProcess() does it again within a test, keeping the app's data.
 */
public class AppTestRunner extends RobolectricTestRunner {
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
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    public static class HostLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            startProcess();
        }
    }

    public static void startProcess() {
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("manager");
                field.setAccessible(true);
                field.set(null, null);
            }
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            for (ProviderInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
