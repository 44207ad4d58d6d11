package com.ixlafen.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void allocatedPathsAvoidTakenNamesAndANewPathDeletesTheOldFile() throws Exception {
        List<String> deletions = new ArrayList<>();
        // Records each deletion as key, path and result.
        AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> deletions.add(key + " " + path + " " + deleted));
        // The Music folder may not exist under Robolectric, and files are created in it below.
        new File(map.getDirectory()).mkdirs();

        String first = map.allocatePath("http://host/music/song.mp3?session=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getAbsolutePath(), first);
        map.setLocalPath("a", first);
        // Another entry holds song.mp3, and song-1.mp3 is on disk.
        new File(map.getDirectory(), "song-1.mp3").createNewFile();
        // n counts from 1 and skips song.mp3 for the entry and song-1.mp3 for the disk.
        assertTrue(map.allocatePath("http://other/song.mp3").endsWith("/song-2.mp3"));

        new File(first).createNewFile();
        map.setSaved("a", true);
        // The key a allocates a file named a, a new path, so the saved song.mp3 is deleted.
        map.setLocalPath("a", map.allocatePath("a"));
        assertFalse(new File(first).exists());
        assertFalse(map.isDownloaded("a"));
        // One report, with deleted true; the first setLocalPath came from an empty path and
        // reported nothing.
        assertEquals(List.of("a " + first + " true"), deletions);
    }

    @Test
    public void mergeKeepsThisMapsEntryUnlessOnlyTheOtherIsDownloaded() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        map.setLocalPath("both saved", "/mine");
        map.setSaved("both saved", true);
        other.setLocalPath("both saved", "/theirs");
        other.setSaved("both saved", true);
        map.setLocalPath("only theirs saved", "/mine");
        other.setLocalPath("only theirs saved", "/theirs");
        other.setSaved("only theirs saved", true);
        other.setLocalPath("theirs", "/theirs");

        map.mergeFrom(other);

        // Both saved: this map's path stays.
        assertEquals("/mine", map.getPath("both saved"));
        // Only the other saved: its entry replaces this one.
        assertEquals("/theirs", map.getPath("only theirs saved"));
        assertEquals("/theirs", map.getPath("theirs"));
    }
}
