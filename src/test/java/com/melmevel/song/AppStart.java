package com.melmevel.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: serves stubs/, the stand-in for the media host, on 127.0.0.1 at the ports
 * that the screens' track arrays name, launches each launcher screen and the preferences screen in
 * Robolectric, the host, and prints the text each one shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        List<HttpServer> servers = new ArrayList<>();
        for (int port : new int[] {18192, 18201, 18203, 18209}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                // Every audio address (tracks, episodes, the live stream) plays the one short WAV.
                String path = exchange.getRequestURI().getPath();
                File file = new File("stubs", path.equals("/live") || path.endsWith(".wav") ? "audio.wav" : path);
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            servers.add(server);
        }
        try {
            launch();
        } finally {
            for (HttpServer server : servers) {
                server.stop(0);
            }
        }
    }

    private void launch() throws Exception {
        List<String> screens = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            screens.add(info.activityInfo.name);
        }
        screens.add(PodcastPreferences.class.getName());
        // The screens bind the real player and cache services.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melmevel.song.audio.action.START").setClass(player, AudioService.class),
                new ComponentName(player, AudioService.class), player.onBind(null));
        for (String screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // Robolectric runs no started service by itself: the host runs the intent services
            // (playlist managers, cache loader) that the screen started, then delivers their replies.
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), started)
                            .create().handleIntent().destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A window tall enough to lay out every row of the list.
            View window = activity.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 4000);
            StringBuilder shown = new StringBuilder();
            collect(window, shown);
            System.out.println("== " + screen + " ==\n" + shown);
        }
    }

    private static void collect(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
