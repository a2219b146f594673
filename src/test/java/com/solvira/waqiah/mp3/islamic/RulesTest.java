/*
 * Checks plain rules on small fixtures: playlist navigation under shuffle and repeat modes, a
 * Parcel round trip, time formatting and the choice of bitmap sample size. The three fixture
 * tracks are an asset, a stream and a live source, so source flags can be checked after copying.
 */
package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Playlist playlist(ShuffleMode shuffle, RepeatMode repeat) {
        return new PlaylistBuilder("folder", "Audio36253").setShuffleMode(shuffle).setRepeatMode(repeat)
                .addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                           new String[] {"asset", "stream", "live"})
                .build();
    }

    @Test
    public void playOrderWrapsManuallyAndStopsAtTheEndOnlyWithRepeatOff() {
        final Playlist list = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        // From index 0, moving back wraps to the last index, 2.
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());
        // At the last track with repeat OFF, an automatic advance returns false, but a manual one
        // still wraps to 0.
        assertFalse(list.moveToNext(AdvanceMode.AUTOMATIC));
        assertTrue(list.moveToNext(AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        final Playlist shuffled = playlist(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        final Parcel parcel = Parcel.obtain();
        shuffled.writeToParcel(parcel, 0);
        // The Parcel is rewound first; otherwise CREATOR would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        final Playlist copy = Playlist.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isIdenticalTo(shuffled));
        assertTrue(copy.getItem(2).getSource().isLiveStream());
        assertTrue(copy.getItem(1).isCacheable());
        boolean[] seen = new boolean[3];
        // With ALL_TRACKS, six automatic advances never stop, and all three indices must turn up
        // among them.
        for (int i = 0; i < 6; i++) {
            assertTrue(copy.moveToNext(AdvanceMode.AUTOMATIC));
            seen[copy.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        copy.setShuffleMode(ShuffleMode.SEQUENTIAL);
        copy.setCurrentIndex(0);
        copy.moveToNext(AdvanceMode.MANUAL);
        assertEquals(1, copy.getCurrentIndex());
    }

    @Test
    public void timesAndSampleSizes() {
        // 59999 ms is 59.999 s and shows as 0:59, so part seconds are dropped. 3665000 ms is 1 h 1
        // min 5 s, which adds an hours field.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("59:00", TimeFormat.format(3540000));
        assertEquals("1:01:05", TimeFormat.format(3665000));
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4096;
        options.outHeight = 3000;
        // A 4096 by 3000 image for a 1024 by 1024 target gets factor 2; narrowing it to 1000 gives
        // 1.
        assertEquals(2, BitmapUtils.calculateInSampleSize(options, 1024, 1024));
        options.outWidth = 1000;
        assertEquals(1, BitmapUtils.calculateInSampleSize(options, 1024, 1024));
    }
}
