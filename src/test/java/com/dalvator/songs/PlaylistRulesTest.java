/*
 * Checks the Playlist and AudioItem logic directly, with no service or network involved. The feed
 * parser is given items with missing or malformed fields. A playlist is sent through JSON and an
 * item through a Parcel. next() and previous() are driven under each advance, repeat and shuffle
 * mode. The playlist() helper builds the lists for the mode tests.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The rules the managers and AudioService rest on: feed items, the JSON file, track advance. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds a playlist of the given number of FILE tracks with empty title and description
     * arrays. Its id starts with "Podcast31660", and that is the source of the classNamePart
     * checked after the JSON round trip.
     */
    private static Playlist playlist(int tracks, Playlist.AdvanceMode advance, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8765/audio/t" + i + ".wav";
            types[i] = "FILE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast31660/list", "List")
                .setTracks(files, new String[0], new String[0], types);
        builder.advanceMode = advance;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void feedItemsWithMissingFields() throws Exception {
        String rss = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
                + "<item><title>Full</title><description>About it</description><pubDate>Mon, 23 Nov 2026 09:00:00 +0000</pubDate>"
                + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://h/a.mp3\"/></item>"
                + "<item><enclosure url=\"http://h/b.mp3\"/><itunes:duration>95</itunes:duration></item>"
                + "<item><title>No enclosure</title></item>"
                + "<item><title>Bad duration</title><itunes:duration>soon</itunes:duration><enclosure url=\"http://h/c.mp3\"/></item>"
                + "</channel></rss>";
        List<AudioItem> items = Playlist.PlaylistBuilder.parseFeed(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
        // Four items go in and three come out: the item without an enclosure is dropped, so index
        // 2 is the "Bad duration" item.
        assertEquals(3, items.size());
        assertEquals("Full", items.get(0).title);
        assertEquals("About it", items.get(0).description);
        // "1:02:03" is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723.
        assertEquals(3723, items.get(0).duration);
        assertEquals("Feed", items.get(0).album);
        assertEquals(1795424400000L, DateParser.parse(items.get(0).date).getTime());
        // No title: the feed's title; no description or date: empty.
        assertEquals("Feed", items.get(1).title);
        assertEquals("", items.get(1).description);
        assertEquals("", items.get(1).date);
        assertNull(DateParser.parse(items.get(1).date));
        assertEquals(95, items.get(1).duration);
        // An unreadable duration such as "soon" becomes 0 without dropping the item.
        assertEquals(0, items.get(2).duration);
        assertEquals("http://h/c.mp3", items.get(2).uri);
    }

    @Test
    public void jsonAndParcelRoundTrips() throws Exception {
        Playlist list = playlist(2, Playlist.AdvanceMode.AUTOMATIC, Playlist.RepeatMode.ALL_TRACKS);
        list.folder = "sounds";
        list.getItem(1).date = "Mon, 30 Nov 2026 09:00:00 +0000";
        list.getItem(1).duration = 42;
        list.setCurrentIndex(1);
        // The playlist goes through toJson and straight back through fromJson. isEqualTo covers
        // the content, and the lines after it check the fields it may not compare.
        Playlist back = Playlist.PlaylistLoader.fromJson(Playlist.PlaylistLoader.toJson(list));
        assertTrue(back.isEqualTo(list));
        assertEquals("sounds", back.folder);
        // A field that was never set comes back as null, not as an empty string.
        assertNull(back.titlePrefix);
        assertEquals("Podcast31660", back.classNamePart);
        assertEquals(Playlist.AdvanceMode.AUTOMATIC, back.advanceMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(list.getItem(1).date, back.getItem(1).date);
        assertEquals(42, back.getItem(1).duration);

        Parcel parcel = Parcel.obtain();
        back.getItem(1).writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading, or createFromParcel would start at the
        // end of the written data.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(item.isSameAs(list.getItem(1)));
        assertEquals(42, item.duration);
        // Two empty items are not the same as each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void repeatAndAdvanceRules() {
        Playlist manual = playlist(3, Playlist.AdvanceMode.MANUAL, Playlist.RepeatMode.OFF);
        manual.setCurrentIndex(0);
        // In MANUAL advance mode an automatic advance is refused and the index stays 0, while a
        // manual advance moves it to 1.
        assertFalse(manual.next(Playlist.TrackAdvance.AUTOMATIC));
        assertTrue(manual.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(1, manual.getCurrentIndex());
        manual.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK repeat, an automatic advance succeeds but stays on index 1.
        assertTrue(manual.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(1, manual.getCurrentIndex());

        Playlist auto = playlist(3, Playlist.AdvanceMode.AUTOMATIC, Playlist.RepeatMode.OFF);
        auto.setCurrentIndex(2);
        // At the last index with repeat OFF, both kinds of advance fail.
        assertFalse(auto.next(Playlist.TrackAdvance.AUTOMATIC));
        assertFalse(auto.next(Playlist.TrackAdvance.MANUAL));
        auto.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS repeat, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        assertTrue(auto.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, auto.getCurrentIndex());
        auto.previous();
        assertEquals(2, auto.getCurrentIndex());
        auto.repeatMode = Playlist.RepeatMode.OFF;
        auto.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 stays at 0 rather than wrapping.
        auto.previous();
        assertEquals(0, auto.getCurrentIndex());

        auto.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode a manual advance from 0 lands on some other index.
        assertTrue(auto.next(Playlist.TrackAdvance.MANUAL));
        assertTrue(auto.getCurrentIndex() != 0);
    }
}
