package app.fentatix.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

/** The push token, kept for the page, and events told to the page while it is open. */
public final class Push {

    private static final String PREFS = "push";

    /** The page's WebView while MainActivity shows it; null otherwise. */
    private static volatile WebView page;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps the push token; the page reads it back through the bridge. */
    public static void save(Context c, String token) {
        if (!prefs(c).edit().putString("token", token).commit())
            throw new IllegalStateException("could not save the push token");
    }

    /** The kept push token, or null. */
    public static String token(Context c) {
        return prefs(c).getString("token", null);
    }

    public static void attach(WebView view) {
        page = view;
    }

    /** Only the view attached last is detached, so a newer page stays. */
    public static void detach(WebView view) {
        if (page == view) page = null;
    }

    /** Dispatches a DOM event of this name in the page, if it is open, on the WebView's thread. */
    public static void tell(String event) {
        WebView view = page;
        if (view == null) return;
        view.post(() -> view.evaluateJavascript(
            "window.dispatchEvent(new Event('" + event + "'))", null));
    }
}
