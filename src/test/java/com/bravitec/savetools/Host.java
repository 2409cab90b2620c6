package com.bravitec.savetools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The parts of a phone that Robolectric leaves to its caller: it launches the activities that the
 * app starts and resumes the one below when the top one finishes, handing it the result that it
 * started the finished one for, lets time pass for the app's
 * timers and network answers, plays the WebView renderer (finishes each page load and answers the
 * app's scripts with the page's HTML, fetched over HTTP) and reads out what the screen shows.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The front of the deque is the visible activity; push and peek work on the front.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Last URL pushed into each WebView's history; a null value means the WebView was seen but
     * nothing was pushed yet. Weak keys let WebViews of destroyed activities go.
     */
    private final Map<WebView, String> history = new WeakHashMap<>();
    /**
     * Compared by identity. Robolectric keeps returning the last evaluated callback and render
     * runs many times per step, so without this set a script would be answered on every pass.
     */
    private final Set<ValueCallback<String>> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Keyed by Intent identity, so the match in followActivities needs the very object that the
     * app started.
     */
    private final Map<Intent, Integer> forResult = new IdentityHashMap<>();
    /**
     * The request code each launched activity was started for; its result goes back to the one
     * below when it finishes.
     */
    private final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    private final List<String> left = new ArrayList<>();
    private Toast lastToast;
    private int logShown;

    public Activity launch(Class<? extends Activity> activity) {
        // Started from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(new Intent(app, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(0);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Intents that the app sent out of itself (settings, other apps), oldest first. */
    public List<String> leftTheApp() {
        return left;
    }

    /** Lets millis of real time pass, running what the app posted, at least once. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // step runs before the time check, so settle(0) still runs posted work once.
            step();
            if (System.currentTimeMillis() >= end) {
                return;
            }
            sleep();
        }
    }

    /** Runs the host until the condition holds; false when it still doesn't after timeoutMillis. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep();
        }
    }

    private void sleep() {
        try {
            // Real sleep lets the app's background threads (network, downloads) progress. Idling
            // the main looper by the same 50 ms keeps the app's timers in step with that real
            // time.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs the next 700 ms of the app's clock at once, drawing each frame's scrolls (Robolectric
     * draws nothing), for animations such as a page scroll.
     */
    private void animate() {
        // 14 × 50 ms = 700 ms. Each frame calls computeScroll as drawing would, so views driven by
        // a Scroller move.
        for (int i = 0; i < 14; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (View root : roots()) {
                for (View view : find(root, View.class)) {
                    view.computeScroll();
                }
            }
            step();
        }
    }

    private void step() {
        // Three rounds, so work that one round starts, such as a new activity's setup or a page
        // callback, is also run, followed and rendered in the same step.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            followActivities();
            render();
        }
    }

    private void followActivities() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult started;
            // The top's for-result starts are recorded before the intent is launched, so the new
            // activity can be matched to its request code. A negative code means no result is
            // wanted, as with a plain startActivity.
            while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                if (started.requestCode >= 0) {
                    forResult.put(started.intent, started.requestCode);
                }
            }
            // Intents with no component or for another package are only recorded for leftTheApp,
            // such as the settings screen.
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                left.add(next.toString());
                continue;
            }
            if (!stack.isEmpty()) {
                // The covered activity is stopped before the new one is set up, the order Android
                // uses.
                stack.peek().pause().stop();
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
                // controller.get() exists before setup, so the code is keyed to the instance that
                // later finishes.
                if (forResult.containsKey(next)) {
                    requestCodes.put(controller.get(), forResult.remove(next));
                }
                stack.push(controller.setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Pops every finishing activity. The one below gets onActivityResult before it restarts
        // and resumes, as on a device.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            Activity finished = stack.pop().pause().stop().destroy().get();
            Integer requestCode = requestCodes.remove(finished);
            if (!stack.isEmpty()) {
                if (requestCode != null) {
                    shadowOf(stack.peek().get()).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                stack.peek().restart().resume();
            }
            // Runs what the resumed activity posted before checking whether it finishes too.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The renderer: a page load reports itself to the app's WebViewClient and enters the history.
     * Robolectric does that for the loads after it is asked to; the host asks on first sight of a
     * WebView and reports a load made before that itself.
     */
    private void render() {
        for (View root : roots()) {
            for (WebView webView : find(root, WebView.class)) {
                ShadowWebView shadow = shadowOf(webView);
                String url = shadow.getLastLoadedUrl();
                if (!history.containsKey(webView)) {
                    history.put(webView, null);
                    shadow.performSuccessfulPageLoadClientCallbacks();
                    if (url != null && shadow.getWebViewClient() != null) {
                        shadow.getWebViewClient().onPageStarted(webView, url, null);
                        shadow.getWebViewClient().onPageFinished(webView, url);
                    }
                }
                // Pushed once per new URL, not once per step, so the back history holds one entry
                // per load.
                if (url != null && !url.equals(history.get(webView))) {
                    history.put(webView, url);
                    shadow.pushEntryToHistory(url);
                }
                ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
                // A script's result reaches an evaluateJavascript callback as a JSON value, so the
                // HTML goes as a quoted JSON string and a failed fetch as the literal null. The
                // fetch sends the WebView's user agent so the server answers as it would the page.
                if (callback != null && answered.add(callback)) {
                    String html = fetch(webView.getUrl(), webView.getSettings().getUserAgentString());
                    callback.onReceiveValue(html == null ? "null" : JSONObject.quote(html));
                }
            }
        }
    }

    private static String fetch(String url, String userAgent) {
        // Only http and https URLs are fetched; any IO failure, including an HTTP error status,
        // gives null.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The top activity's window comes first, then its shown dialogs; view reverses this order
        // so dialogs win.
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context can be a wrapper around the activity; unwrapping it lets only
            // dialogs of the top activity through, not those of covered ones.
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == top()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        // Depth-first, a parent before its children, with the given view itself included.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The shown view whose text or id name is the given one; the topmost window first. */
    public View view(String textOrId) {
        List<View> roots = roots();
        // Reversed so a dialog over the activity is searched first; within a window the first
        // match in tree order wins.
        Collections.reverse(roots);
        for (View root : roots) {
            for (View view : find(root, View.class)) {
                if (onScreen(view) && (textOrId.equals(idName(view))
                        || view instanceof TextView && textOrId.contentEquals(((TextView) view).getText()))) {
                    return view;
                }
            }
        }
        throw new AssertionError("nothing on screen shows " + textOrId + "\n" + screen());
    }

    /** The text that a shown view (by its text or id name) shows. */
    public String text(String textOrId) {
        return ((TextView) view(textOrId)).getText().toString();
    }

    /** Taps a view, or the nearest clickable one that holds it, and lets the app answer; a disabled one gives no click. */
    public void tap(String textOrId) {
        View view = view(textOrId);
        // Text often sits in a non-clickable child of the clickable row or button, so the tap
        // climbs to that. A disabled view still lets time pass.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.isEnabled()) {
            view.performClick();
        }
        animate();
    }

    /** Taps the link over the given words of a text. */
    public void tapLink(String words) {
        for (View root : roots()) {
            for (TextView text : find(root, TextView.class)) {
                // Only the first occurrence of the words in each text is tried, and the first link
                // over it is clicked.
                int start = text.getText().toString().indexOf(words);
                if (onScreen(text) && start >= 0 && text.getText() instanceof Spanned) {
                    ClickableSpan[] links = ((Spanned) text.getText()).getSpans(start, start + words.length(), ClickableSpan.class);
                    if (links.length > 0) {
                        links[0].onClick(text);
                        animate();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no link over " + words + "\n" + screen());
    }

    /** The code of the last SMS that the sign-in stand-in sent. */
    public static String lastVerifyCode() {
        // The code is the last six characters of the newest log under that tag; with none logged,
        // get(-1) throws.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("AGConnectAuth");
        String message = sms.get(sms.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    public void type(String id, String text) {
        ((EditText) view(id)).setText(text);
        settle(0);
    }

    /** Answers the system's permission dialog for the app's last request with Allow. */
    public void allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Zeros are PackageManager.PERMISSION_GRANTED for each permission. The grant comes before
        // the callback so checks inside it already see it.
        int[] results = new int[request.requestedPermissions.length];
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        animate();
    }

    /** Leaves the app for another one (a payment app, the home screen) and comes back to it. */
    public void leaveAndReturn() {
        // Paused and stopped while away, with 700 ms passing, then restarted and resumed as on
        // return.
        stack.peek().pause().stop();
        animate();
        stack.peek().restart().resume();
        animate();
    }

    public void back() {
        // If the screen finishes, the next step's followActivities pops it.
        top().onBackPressed();
        animate();
    }

    private static boolean onScreen(View view) {
        // A shown view can still be clipped or scrolled away, like a ViewPager's other pages; an
        // empty visible rect counts as off screen.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private String idName(View view) {
        // Only app resource ids, whose top byte is the package id 0x7f (0x7f0a0001 >>> 24 ==
        // 0x7f), have a name; framework and generated ids give null.
        return view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
    }

    /** What the screen shows: the top activity, its dialogs over it, a new toast and a new SMS. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + (top() == null ? "(no activity)" : top().getClass().getSimpleName()) + "\n");
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            out.append(i == 0 ? "" : "-- dialog\n");
            describe(roots.get(i), out);
        }
        // The toast and log lines appear once: lastToast and logShown remember what an earlier
        // call already showed.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AGConnectAuth");
        for (; logShown < logs.size(); logShown++) {
            out.append("-- ").append(logs.get(logShown).msg).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // An empty field shows its hint in parentheses.
            out.append('<').append(idName(view)).append(": ").append(edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")").append(">\n");
        } else if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            boolean button = view instanceof Button;
            out.append(button ? "[" : "").append(((TextView) view).getText()).append(button ? "]" : "")
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
