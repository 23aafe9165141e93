/*
 * Runs as a JUnit test but serves as a scripted session. Each step line is a command word with an
 * optional argument after the first space, and blank lines and lines starting with # are skipped.
 * Named commands drive Host's helpers, while any other word is taken as PLUGIN.METHOD, with the
 * argument as JSON options. After each step the device settles, then only the scripts not yet
 * printed are written out.
 */
package ai.galvelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: launches the app on the device of Host, then plays the web page's and the user's part
 * from the steps file named by -Dsteps, one step a line, printing each script the bridge evaluates
 * in the app's WebView.
 */
public class StartApp extends Host {
    @Test
    public void run() throws Exception {
        launch();
        // The index into scripts() of the first script not yet printed; it only grows, so each
        // script is printed once.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A step with no space gets an empty argument, e.g. "back" gives step ["back"] and arg
            // "".
            String[] step = line.split(" ", 2);
            String arg = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "screen": print(activity.findViewById(android.R.id.content), 0); break;
                case "status-bar": statusBar(Integer.parseInt(arg)); break;
                case "video-poster":
                    Bitmap poster = shadowOf(webView).getWebChromeClient().getDefaultVideoPoster();
                    System.out.println("poster " + poster.getWidth() + "x" + poster.getHeight()
                            + " alpha=" + Color.alpha(poster.getPixel(0, 0)));
                    break;
                case "google-account": addGoogleAccount(arg); break;
                case "back": activity.getOnBackPressedDispatcher().onBackPressed(); break;
                case "close-button": closeButton().performClick(); break;
                // The argument counts whole minutes by which the main looper's clock moves, so
                // "wait 15" reaches the challenge's fifteen-minute timeout.
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(arg))); break;
                case "resume": controller.pause().resume(); break;
                case "navigate":
                    // The client returns true when the challenge stops the navigation itself, and
                    // false when its WebView loads the URL in place.
                    boolean stopped = client().shouldOverrideUrlLoading(challenge(), request(arg, true));
                    System.out.println(stopped ? "navigation stopped" : "navigation goes on in place");
                    break;
                // Reports a main-frame failure for the URL the challenge WebView shows now, so
                // this step, like http-error, needs an open challenge.
                case "load-error": client().onReceivedError(challenge(), request(challenge().getUrl(), true), null); break;
                case "http-error":
                    client().onReceivedHttpError(challenge(), request(challenge().getUrl(), true), response(Integer.parseInt(arg)));
                    break;
                case "destroy":
                    activity.finish();
                    controller.pause().stop().destroy();
                    break;
                default:
                    // The word must contain a dot, as in NativeGoogleAuth.signInWithGoogle, which
                    // splits into plugin id and method name; an empty argument is sent as the
                    // empty options {}.
                    String[] method = step[0].split("\\.", 2);
                    call(method[0], method[1], arg.isEmpty() ? "{}" : arg);
            }
            // Runs what the step queued on the bridge thread and main looper, so the scripts it
            // caused are printed under this step.
            settle();
            for (; printed < scripts().size(); printed++) System.out.println(scripts().get(printed));
        }
    }

    /**
     * One line a view: class, layout height in px, plain background colour, and a WebView's URL or
     * another view's top in the window in px (Robolectric places no WebView).
     */
    private static void print(View view, int depth) {
        // The height shown is the layout parameter, not a measured size, so -1 means MATCH_PARENT
        // and -2 means WRAP_CONTENT.
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName())
                .append(" height=").append(view.getLayoutParams().height);
        if (view.getBackground() instanceof ColorDrawable) {
            // %08X prints the full ARGB value, so opaque white shows as #FFFFFFFF.
            line.append(String.format(" #%08X", ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof WebView) line.append(" ").append(((WebView) view).getUrl());
        else line.append(" y=").append(top(view));
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), depth + 1);
        }
    }
}
