/*
 * Checks the played-songs screen against the stub server's played_songs list, and checks the
 * Blur.fastblur helper on a small two-tone bitmap. For each of the first four rows it rebuilds the
 * expected end time from the start time and duration, then checks which optional fields and the
 * playing mark are visible. The blur check needs an edge that softens, far pixels that stay as
 * they were, and the source bitmap left unchanged.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.fragment.SongListFragment;
import com.allavio.radio.util.Blur;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the songs played, under a blurred picture. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest extends TestHost {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachSongWithItsTimesAndOnlyTheFieldsItHas() throws Exception {
        MainActivity main = startMain();
        // Opened with an empty Bundle, so the screen does not depend on arguments for its data.
        main.openFragment(SongListFragment.newInstance(new Bundle()));
        pass(1);
        ListFragment songs = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("播放歌單", main.getActionBar().getTitle());
        // The title image must already carry a drawable when the screen shows.
        assertNotNull(((ImageView) songs.getView().findViewById(R.id.img_title)).getDrawable());

        JSONArray played = new JSONObject(get(server, "/realtime/Onair997Prog")).getJSONArray("played_songs");
        waitFor(() -> songs.getListAdapter() != null);
        ListView list = songs.getListView();
        assertEquals(played.length(), list.getAdapter().getCount());
        // Only up to four rows are checked, so a shorter list also works.
        for (int i = 0; i < Math.min(4, played.length()); i++) {
            JSONObject song = played.getJSONObject(i);
            // A null convertView forces a freshly inflated row for each position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(song.getString("title"), text(row, R.id.text_title));
            // The end is the start plus the duration, field by field, with carries taken by the
            // division below. For example, 23:58:30 plus 00:03:45 gives 23, then 1441, then 86535
            // seconds, which formats as 00:02:15 because hours wrap at 24.
            String[] start = song.getString("startime").split(":");
            String[] length = song.getString("duration").split(":");
            int end = 0;
            for (int f = 0; f < 3; f++) {
                end = end * 60 + Integer.parseInt(start[f]) + Integer.parseInt(length[f]);
            }
            assertEquals(song.getString("startime") + " ~ " + String.format("%02d:%02d:%02d", end / 3600 % 24, end / 60 % 60, end % 60),
                    text(row, R.id.text_time));
            // An empty artist or album hides its whole holder instead of showing a blank line.
            assertEquals(song.getString("artist").isEmpty() ? View.GONE : View.VISIBLE, row.findViewById(R.id.holder_artist).getVisibility());
            assertEquals(song.getString("album").isEmpty() ? View.GONE : View.VISIBLE, row.findViewById(R.id.holder_album).getVisibility());
            // Only the first row, the latest song, carries the playing mark.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.holder_playing).getVisibility());
        }
    }

    @Test
    public void blurSpreadsAnEdgeAndLeavesTheOriginal() {
        // Columns 0 to 9 are black and columns 10 to 19 are white, so the edge lies between x 9
        // and 10.
        Bitmap half = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 4; y++) {
                half.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
            }
        }
        // Blurred with a radius of 2; the context is passed as null.
        Bitmap blurred = Blur.fastblur(null, half, 2);
        // The source pixel must stay black, so the blur must write to a separate bitmap.
        assertEquals(Color.BLACK, half.getPixel(9, 0));
        // The outer columns lie ten pixels from the other colour, beyond the radius of 2, so they
        // keep their pure colour.
        assertEquals(Color.BLACK, blurred.getPixel(0, 1));
        assertEquals(Color.WHITE, blurred.getPixel(19, 1));
        // Next to the edge, the red channel must fall strictly between black and white.
        int edge = Color.red(blurred.getPixel(9, 1));
        assertNotEquals(0, edge);
        assertNotEquals(255, edge);
    }
}
