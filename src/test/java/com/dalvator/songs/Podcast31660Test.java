package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The episode list of Songs Podcast, opened from the launcher with the stand-in podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31660Test {
    private static final String MANAGER = "com.dalvator.songs.Podcast31660.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast31660> controller;
    /** The actions the screen sent to the playlist manager, as "LOAD". */
    private final List<String> managed = new ArrayList<>();

    @Before
    public void startHostAndServices() throws Exception {
        host = PodcastHost.start();
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/podcast31660-" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = bound(AudioService.class, new Intent("com.dalvator.songs.audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent("com.dalvator.songs.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void stopHost() {
        host.stop();
        Podcast31660_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Builds a service and hands its binder to the screens that bind it, as the system would. */
    private <T extends Service> T bound(Class<T> type, Intent intent) {
        T created = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), created.onBind(intent));
        return created;
    }

    private void run() {
        run(null);
    }

    /** Delivers posted work and the services the screen started, until nothing is left or the next is stopBefore. */
    private void run(String stopBefore) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).peekNextStartedService()) != null) {
            if (stopBefore != null && stopBefore.equals(next.getAction())) {
                return;
            }
            shadowOf(app).getNextStartedService();
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else {
                if (name.equals(Podcast31660_PlaylistManager.class.getName())) {
                    managed.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                }
                try {
                    IntentService service = Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class)).create().get();
                    java.lang.reflect.Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps "Songs Podcast" on the launcher and opens the screen it starts. */
    private Podcast31660 open() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Podcast31660.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Podcast31660.class, started).setup().visible();
        return controller.get();
    }

    private static List<String> rows(Podcast31660 screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        collect(recycler, titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        if (view.getId() == R.id.episode_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    private static MenuItem option(Podcast31660 screen, int id) {
        return screen.toolbar.getMenu().findItem(id);
    }

    @Test
    public void opensFromTheLauncherExpandsSavesAndLoadsTheSavedList() {
        Podcast31660 screen = open();
        run(MANAGER + "EXPAND");
        assertTrue(option(screen, R.id.refresh).getActionView() instanceof ProgressBar);
        run();
        assertEquals(List.of("Late Session", "Songs of the Sea", "Opening Night"), rows(screen));
        assertEquals(null, option(screen, R.id.refresh).getActionView());
        assertTrue(app.getFileStreamPath("Podcast31660_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Podcast31660_PlaylistManager.readStatus(app));

        controller.pause().stop().destroy();
        run();
        Podcast31660_PlaylistManager.setCurrentPlaylist(null);
        managed.clear();
        screen = open();
        run();
        assertEquals(List.of("LOAD", "SAVE"), managed);
        assertEquals(List.of("Late Session", "Songs of the Sea", "Opening Night"), rows(screen));
    }
}
