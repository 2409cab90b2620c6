/*
 * Gathers what the native database layer needs to reach the cloud: app identifiers, primary and
 * backup gateway host and port, a client token, the signed-in user's token, and local directories
 * for certificate and CRL files. Everything comes from the AGConnectInstance and AGConnectAuth
 * given to the constructor. getAppInfo reads config values in a fixed order and returns the partly
 * filled AppInfo as soon as one is missing, so later fields stay unset. Both token lookups block
 * the calling thread for up to DEFAULT_TIMEOUT seconds on an asynchronous Task through
 * SyncListener, and fall back to DEFAULT_TOKEN on failure or timeout. getCertPath copies each .pem
 * asset into the app files directory once, then returns that directory.
 */
package com.huawei.agconnect.cloud.database;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.AGCRoutePolicy;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.core.service.auth.CredentialsProvider;
import com.huawei.agconnect.core.service.auth.Token;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskExecutors;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CertificateService {
    private static final String TAG = "CertificateService";

    /**
     * Set on a UserInfo only after getUserInfo has found a current user and passed the uid check.
     */
    private static final boolean IS_LOGIN_USER = true;

    private static final String DEFAULT_TOKEN = "";

    private static final String END_FILE_TYPE = ".pem";

    /**
     * Seconds that getToken and getUserToken wait for an unfinished Task before giving up.
     */
    private static final long DEFAULT_TIMEOUT = 3L;

    /**
     * Upper bound in bytes for one bundled certificate. A larger asset stops the copy, and
     * getCertPath then returns an empty path.
     */
    private static final int MAX_CERT_LENGTH = 8192;

    /**
     * Port used when a gateway URL has no explicit port part.
     */
    private static final int DEFAULTL_HTTPS_PORT = 443;

    private final AGConnectInstance connectInstance;
    private final AGConnectAuth connectAuth;

    protected CertificateService(AGConnectInstance agConnectInstance, AGConnectAuth agConnectAuth) {
        connectInstance = agConnectInstance;
        connectAuth = agConnectAuth;
    }

    /**
     * isDirectory can throw SecurityException. That case counts as "not a directory", so callers
     * return an empty path instead of failing.
     */
    private static boolean checkIsDir(File dir) {
        try {
            return dir.isDirectory();
        } catch (SecurityException se) {
            Log.w(TAG, "[checkIsDir] failed for access dir denied");
            return false;
        }
    }

    /**
     * Accepts null and swallows close errors, so copyFile's finally block can close both streams
     * even when one was never opened.
     */
    private static void closeStream(Closeable closeAble) {
        if (closeAble != null) {
            try {
                closeAble.close();
            } catch (IOException e) {
                Log.e(TAG, "[closeStream] Close Stream failed.");
            }
        }
    }

    /**
     * An existing destination file counts as success without comparing contents, so an asset is
     * copied only on the first call. Returns false for an oversized asset or any IOException.
     */
    private boolean copyFile(Context context, String certFileName) {
        FileOutputStream fos = null;
        InputStream isBuffer = null;
        try {
            String certPath = (context.getFilesDir()) + File.separator + certFileName;
            File file = new File(certPath);
            if (file.exists()) {
                return true;
            } else {
                isBuffer = context.getAssets().open("pem/" + certFileName);
                // The whole certificate is buffered in memory in one array sized from available(),
                // and checked against MAX_CERT_LENGTH before anything is written.
                int size = isBuffer.available();
                if (size > MAX_CERT_LENGTH) {
                    Log.w(TAG, "[getCertPath] The cert File size is bigger than max file size.");
                    return false;
                }
                // false truncates rather than appends. This is only reached when the file does not
                // exist yet.
                fos = new FileOutputStream(certPath, false);
                byte[] buffer = new byte[size];
                int len = isBuffer.read(buffer);
                fos.write(buffer);
                fos.flush();
                Log.i(TAG, "[getCertPath] The cert File move success. file size is " + len);
                return true;
            }
        } catch (IOException ie) {
            Log.e(TAG, "[getCertPath] The file copy failed.");
            return false;
        } finally {
            closeStream(fos);
            closeStream(isBuffer);
        }
    }

    /**
     * Only called on a completed Task. A failed task yields DEFAULT_TOKEN instead of throwing, so
     * getAppInfo still returns its other fields.
     */
    private String getResult(Task<Token> task) {
        if (task.isSuccessful()) {
            Token tokens = task.getResult();
            return tokens.getTokenString();
        } else {
            Log.e(TAG, "[getResult] Task execute failed.");
            return DEFAULT_TOKEN;
        }
    }

    /**
     * Fast path when the Task has already finished. Otherwise a one-shot latch is released by
     * either callback, and the result is then read from the Task itself. InterruptedException
     * propagates to the caller, which logs it.
     */
    private String getToken(Task<Token> task) throws InterruptedException {
        if (task.isComplete()) {
            return getResult(task);
        }

        SyncListener<Token> listener = new SyncListener<>();
        // The immediate executor runs the callbacks on whichever thread completes the task, so
        // releasing the latch does not wait for some other executor to be free.
        task.addOnSuccessListener(TaskExecutors.immediate(), listener)
                .addOnFailureListener(TaskExecutors.immediate(), listener);
        if (!listener.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS)) {
            Log.e(TAG, "[getToken] Timeout failed.");
            return DEFAULT_TOKEN;
        }
        return getResult(task);
    }

    /**
     * Same wait-then-read sequence as getToken, for the user token Task type.
     */
    private String getUserToken(Task<TokenResult> task) throws InterruptedException {
        if (task.isComplete()) {
            return getUserTokenResult(task);
        }
        SyncListener<TokenResult> listener = new SyncListener<>();
        task.addOnSuccessListener(TaskExecutors.immediate(), listener)
                .addOnFailureListener(TaskExecutors.immediate(), listener);
        if (!listener.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS)) {
            Log.e(TAG, "[getToken] Timeout failed.");
            return DEFAULT_TOKEN;
        }
        return getUserTokenResult(task);
    }

    private String getUserTokenResult(Task<TokenResult> task) {
        if (task.isSuccessful()) {
            TokenResult tokens = task.getResult();
            return tokens.getToken();
        } else {
            Log.e(TAG, "[getResult] Task execute failed.");
            return DEFAULT_TOKEN;
        }
    }

    private void parseServerUrl(String serverUrl, AppInfo appInfo, Boolean isBack) {
        String[] serverUrlTemp = serverUrl.split("//");
        String[] serverUrlTemp2;
        if (serverUrlTemp.length > 1) {
            serverUrlTemp2 = serverUrlTemp[1].split(":");
        } else {
            serverUrlTemp2 = serverUrlTemp[0].split(":");
        }
        String domainUrl;
        int port;
        if (serverUrlTemp2.length > 1) {
            domainUrl = serverUrlTemp2[0];
            try {
                port = Integer.parseInt(serverUrlTemp2[1].trim());
            } catch (NumberFormatException e) {
                domainUrl = "";
                // default value is invalid value
                port = 0;
            }
        } else {
            domainUrl = serverUrlTemp2[0];
            port = DEFAULTL_HTTPS_PORT;
        }
        if (isBack) {
            appInfo.setBackDomainURL(domainUrl);
            appInfo.setBackHttpsPort(port);
        } else {
            appInfo.setDomainURL(domainUrl);
            appInfo.setHttpsPort(port);
        }
    }

    /**
     * Checks run in order: context, options, appId, clientId, productId, both gateway URLs, then
     * the credentials provider and client token. Each failed check returns immediately, leaving
     * every later field unset.
     */
    AppInfo getAppInfo() {
        AppInfo result = new AppInfo();
        Context context = connectInstance.getContext();
        if (context == null) {
            Log.e(TAG, "[getAppInfo] The Context is invalid.");
            return result;
        }
        AGConnectOptions connectOptions = connectInstance.getOptions();
        if (connectOptions == null) {
            Log.e(TAG, "[getAppInfo] The AGConnectOptions is null.");
            return result;
        }
        String appId = connectOptions.getString("client/app_id");
        if (!isFiledValidate(appId, "appId")) {
            return result;
        }
        result.setAppId(appId);

        String clientId = connectOptions.getString("client/client_id");
        if (!isFiledValidate(clientId, "clientId")) {
            return result;
        }
        result.setClientId(clientId);

        String productId = connectOptions.getString("client/product_id");
        if (!isFiledValidate(productId, "productId")) {
            return result;
        }
        result.setProductId(productId);

        // An empty array means the route is unknown. The length check below turns that into an
        // early return.
        String[] serverUrl = getAgcgwFromAGConnectOptions();

        if (serverUrl.length != 2) {
            return result;
        }
        if (!isFiledValidate(serverUrl[0], "url")) {
            return result;
        }
        parseServerUrl(serverUrl[0], result, false);

        if (!isFiledValidate(serverUrl[1], "url_back")) {
            return result;
        }
        parseServerUrl(serverUrl[1], result, true);

        CredentialsProvider provider = connectInstance.getService(CredentialsProvider.class);
        if (provider == null) {
            Log.e(TAG, "[getAppInfo] The client token is null.");
            return result;
        }
        try {
            // If the wait is interrupted, the client token stays unset and the rest of the result
            // is still returned.
            result.setClientToken(getToken(provider.getTokens()));
        } catch (InterruptedException e) {
            Log.e(TAG, "[getAppInfo] Interrupted failed.");
        }
        return result;
    }

    /**
     * Copies every asset under "pem" whose name ends in .pem, and returns the files directory path
     * with a trailing separator so callers can append file names. One failed copy returns an empty
     * path. The Locale.ENGLISH lowercase check makes "CA.PEM" qualify regardless of the device
     * locale. Other names are only logged.
     */
    String getCertPath() {
        Context context = connectInstance.getContext();
        if (context == null) {
            Log.e(TAG, "[getCertPath] The Context is invalid.");
            return "";
        }
        try {
            String[] fileList = context.getAssets().list("pem");
            if (fileList == null || fileList.length == 0) {
                Log.e(TAG, "[getCertPath] The pem file is invalidate.");
                return "";
            }
            for (String certFileName : fileList) {
                if (!certFileName.toLowerCase(Locale.ENGLISH).endsWith(END_FILE_TYPE)) {
                    Log.w(TAG, "[getCertPath] The file isn't the certification. " + "The file name is " + certFileName);
                } else if (!copyFile(context, certFileName)) {
                    Log.e(TAG, "[getCertPath] The pem file is copy failed.");
                    return "";
                } else {
                    continue;
                }
            }
            File dir = context.getFilesDir();
            if (!checkIsDir(dir)) {
                return "";
            }
            return dir.getCanonicalPath() + File.separator;
        } catch (IOException e) {
            Log.e(TAG, "[getCertPath] Get the file list or directory failed.");
            return "";
        }
    }

    /**
     * Returns the same directory as getCertPath but copies nothing, so it works even when no
     * certificate assets exist.
     */
    String getCrlFilePath() {
        Context context = connectInstance.getContext();
        if (context == null) {
            Log.e(TAG, "[getCrlFilePath] The Context is invalid.");
            return "";
        }
        try {
            File dir = context.getFilesDir();
            return checkIsDir(dir) ? dir.getCanonicalPath() + File.separator : "";
        } catch (IOException e) {
            Log.e(TAG, "[getCrlFilePath] Get the directory failed.");
            return "";
        }
    }

    /**
     * Returns an empty UserInfo when there is no current user or the uid check fails. Otherwise it
     * fills the uid and login flag, then tries to add the access token. Interruption leaves the
     * token unset.
     */
    UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        AGConnectUser user = connectAuth.getCurrentUser();
        if (user == null) {
            Log.w(TAG, "[getUserInfo] The AGConnectUser is null.");
            return userInfo;
        }
        if (e.a(user.getUid())) {
            Log.w(TAG, "[getUserInfo] The user isn't login.");
            return userInfo;
        }
        userInfo.setUserId(user.getUid());
        userInfo.setIsLoginUser(IS_LOGIN_USER);

        try {
            userInfo.setAccessToken(getUserToken(user.getToken(false)));
        } catch (InterruptedException e) {
            Log.e(TAG, "[getUserInfo] Interrupted failed.");
        }
        return userInfo;
    }

    /**
     * Logs under the getAppInfo tag even when called from getAgcgwFromAGConnectOptions.
     */
    boolean isFiledValidate(String fieldValue, String fieldName) {
        if (e.a(fieldValue)) {
            Log.e(TAG, "[getAppInfo] The " + fieldName + " value is empty or null.");
            return false;
        }
        return true;
    }

    /**
     * Returns { primary, back } gateway URLs for the current route. If a route-specific key is
     * empty, the generic agcgw/url or agcgw/backurl key is used instead. The fallbacks are not
     * validated here.
     */
    String[] getAgcgwFromAGConnectOptions() {
        // The empty array for the unknown route is what getAppInfo detects through its length != 2
        // check.
        String[] result = new String[0];
        AGConnectOptions connectOptions = connectInstance.getOptions();
        String routeName = connectOptions.getRoutePolicy().getRouteName();
        if (routeName.equals(AGCRoutePolicy.UNKNOWN.getRouteName())) {
            return result;
        }
        // Entries may still hold a rejected or fallback value. getAppInfo validates each before
        // parsing it.
        result = new String[2];

        String url = connectOptions.getString("agcgw_all/" + routeName);
        if (!isFiledValidate(url, "agcgw_all/" + routeName)) {
            Log.w(TAG, "try get agc active node gateway address in agcgw/url");
            url = connectOptions.getString("agcgw/url");
        }
        result[0] = url;

        String urlBack = connectOptions.getString("agcgw_all/" + routeName + "_back");
        if (!isFiledValidate(urlBack, "agcgw_all/" + routeName + "_back")) {
            Log.w(TAG, "try get agc gateway address in agcgw/backurl");
            urlBack = connectOptions.getString("agcgw/backurl");
        }
        result[1] = urlBack;

        return result;
    }

    /**
     * Single-use: the latch counts down once, on success or failure alike. The listener keeps no
     * result, so callers read it from the Task after await returns true.
     */
    private static class SyncListener<TResult> implements OnSuccessListener<TResult>, OnFailureListener {

        private final CountDownLatch latch = new CountDownLatch(1);

        SyncListener() {
        }

        boolean await(long time, TimeUnit unit) throws InterruptedException {
            return latch.await(time, unit);
        }

        @Override
        public final void onFailure(Exception ex) {
            // Both token kinds log under the getToken tag.
            Log.e(TAG, "[getToken] SyncListener onFailure. exception message is " + ex.getMessage());
            latch.countDown();
        }

        @Override
        public final void onSuccess(TResult result) {
            latch.countDown();
        }
    }
}
