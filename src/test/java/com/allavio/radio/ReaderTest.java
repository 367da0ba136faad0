/*
 * Covers the news list, the reader it opens and its font size dialog, the reader opened by a push
 * intent, and the description dialog. Each test starts MainActivity on the stub server and
 * compares what the views show with the server's own answer for the same request. The local
 * text(Fragment, int) helper reads a TextView inside a fragment's view, which the reader checks
 * use after the fragment is shown.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.fragment.DescriptionFragment;
import com.allavio.radio.fragment.ReaderFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7, the news pages; job 8, the reader and its font size; job 18, the description dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends TestHost {

    /**
     * The fragment's view must already exist, or getView returns null.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void artsPageListsItsPostsAndATapReadsOneWhoseTextSizeCanGrow() throws Exception {
        MainActivity main = startMain();
        main.switchFragment("arts_news");
        ListFragment news = (ListFragment) shown(main);
        assertEquals("藝文新聞", main.getActionBar().getTitle());
        // The arts page is compared with the server's answer for kind "arts" with a limit of 40.
        JSONArray posts = new JSONArray(get(server, "/post/page/arts?limit=40"));
        // Counts are compared only after the list adapter has been set by the fetch.
        waitFor(() -> news.getListAdapter() != null);
        assertEquals(posts.length(), news.getListAdapter().getCount());
        for (int i = 0; i < posts.length(); i++) {
            assertEquals(posts.getJSONObject(i).getString("title"), ((JSONObject) news.getListAdapter().getItem(i)).getString("title"));
        }

        ListView list = news.getListView();
        // Position 1, the second post, is opened so that the reader is not just showing the first
        // item.
        list.performItemClick(null, 1, 0);
        Fragment reader = shown(main);
        JSONObject post = posts.getJSONObject(1);
        assertEquals(post.getString("title"), text(reader, R.id.text_title));
        assertEquals(post.getString("subtitle"), text(reader, R.id.text_summary));
        // Only containment is checked: the shown content, trimmed, must appear within the post's
        // content.
        assertTrue(post.getString("content").contains(text(reader, R.id.text_content).trim()));

        TextView content = reader.getView().findViewById(R.id.text_content);
        float normal = content.getTextSize();
        // Menu item 1 opens the text size dialog, which becomes the reader's first child fragment.
        shadowOf(main).clickMenuItem(1);
        pass(1);
        DialogFragment sizes = (DialogFragment) reader.getChildFragmentManager().getFragments().get(0);
        sizes.getDialog().findViewById(R.id.text_large).performClick();
        pass(1);
        // The large choice must set 20 sp, converted to pixels with the display metrics, within
        // 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics()),
                content.getTextSize(), 0.01);
        assertTrue(content.getTextSize() > normal);
    }

    @Test
    public void pushMessageOpensTheReaderWithThePostFetched() throws Exception {
        // The same extras a tapped push notification carries, with post r2.
        Intent push = new Intent().putExtra("GCM", true).putExtra("data", "{\"type\":\"POST_MESSAGE\",\"postId\":\"r2\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Fragment reader = shown(main);
        assertTrue(reader instanceof ReaderFragment);
        JSONObject post = new JSONObject(get(server, "/post/r2"));
        // The title is filled only once the post is fetched, so the test waits for it.
        waitFor(() -> text(reader, R.id.text_title).equals(post.optString("title")));
    }

    @Test
    public void descriptionDialogShowsItsText() {
        // The dialog is shown under DescriptionFragment.TAG so that it can be found again by that
        // tag.
        MainActivity main = startMain();
        ((DialogFragment) DescriptionFragment.newInstance("節目介紹")).show(main.getSupportFragmentManager(), DescriptionFragment.TAG);
        // One pass commits the show transaction before the dialog is looked up.
        pass(1);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DescriptionFragment.TAG)).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("節目介紹", ((TextView) dialog.findViewById(R.id.text_description)).getText().toString());
    }
}
