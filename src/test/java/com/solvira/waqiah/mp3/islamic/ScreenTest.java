package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Host host = new Host();

    @Test
    public void onlineStartExpandsSavesAndLoadsThePlaylist() {
        Audio36253 activity = host.launch().get();
        host.until(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == 3);
        assertEquals("Al-Waqiah, part 1", activity.playlist.getItem(0).getTitle());
        File saved = activity.getFileStreamPath("Audio36253_playlist.json");
        host.until(saved::exists);
        assertEquals(PlaylistStatus.SAVED, Audio36253_PlaylistManager.readStatus(activity));
    }
}
