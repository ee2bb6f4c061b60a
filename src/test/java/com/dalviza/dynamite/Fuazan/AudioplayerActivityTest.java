package com.dalviza.dynamite.Fuazan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final ServiceHost host = new ServiceHost();

    @Before
    public void setUp() {
        Audioplayer_1602126761_970cb378d8_PlaylistManager.setCurrentPlaylist(null);
        host.bindable(AudioCacheService.class);
    }

    private AudioplayerActivity launch() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.runAll();
        host.runAll();
        return activity;
    }

    private static String titles(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.tracks);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.append(((TextView) grid.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void cleanInstallShowsShippedTracksAndRelaunchShowsSavedPlaylist() {
        AudioplayerActivity first = launch();
        assertEquals("Morning;Evening;Live;", titles(first));

        Audioplayer_1602126761_970cb378d8_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602126761_970cb378d8_PlaylistManager.readStatus(second));
        assertEquals("Morning;Evening;Live;", titles(second));
    }
}
