/*
 * Robolectric tests of History. Each test first seeds the app's Database through open and builds
 * the activity, then waits with ThumbnailServer.await for the list and its thumbnails to settle
 * before checking rows, taps, delete and back. ThumbnailServer runs as a rule, so thumbnail
 * downloads reach a local server that answers with an image whose width a test can check.
 */
package com.lorberia.setwat;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.VISIBLE;
import static com.lorberia.setwat.ThumbnailServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the history screen does, over rows that the app's own Database holds.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Rule
    public final ThumbnailServer server = new ThumbnailServer();

    private static History open(String... linksAndDatetimes) {
        Database db = new Database(RuntimeEnvironment.getApplication());
        for (int i = 0; i < linksAndDatetimes.length; i += 2) {
            history_been been = new history_been();
            been.setLink(linksAndDatetimes[i]);
            been.setLink_id(linksAndDatetimes[i].substring(linksAndDatetimes[i].length() - 11));
            been.setDatetime(linksAndDatetimes[i + 1]);
            db.add_to_history(been);
        }
        return Robolectric.buildActivity(History.class).setup().get();
    }

    private static ListView list(History history) {
        return (ListView) history.findViewById(R.id.lstview_history);
    }

    private static int thumbnailWidth(View row) {
        return ((ImageView) row.findViewById(R.id.img_thum)).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void listShowsNewestFirstWithDateAndThumbnail() throws Exception {
        // The second row is stamped with the current time, and the order checks below hold only if
        // that stored text sorts after the fixed one.
        History history = open("https://youtu.be/OlderVideo1", "2025-12-31 23:59:59",
                "https://youtu.be/GoneNewest1", Common_Data.getDateTime());
        ListView list = list(history);
        await(() -> list.getChildCount() == 2);
        View newest = list.getChildAt(0);
        View older = list.getChildAt(1);
        assertEquals("https://youtu.be/GoneNewest1", ((TextView) newest.findViewById(R.id.txt_link)).getText());
        assertEquals("https://youtu.be/OlderVideo1", ((TextView) older.findViewById(R.id.txt_link)).getText());
        assertEquals("31 Dec 2025, 11:59 PM", ((TextView) older.findViewById(R.id.txt_date)).getText());

        // The older row starts at width 48 and reaches 120 once its thumbnail loads. The "Gone"
        // row, which the server answers with a 404 after exactly one request, stays at 48.
        assertEquals(48, thumbnailWidth(older));
        await(() -> thumbnailWidth(older) == 120 && server.count("/vi/GoneNewest1/0.jpg") == 1);
        assertEquals(48, thumbnailWidth(newest));
    }

    @Test
    public void tappedRowReopensTheMainScreenWithItsLink() throws Exception {
        History history = open("https://youtu.be/TappedRow01", Common_Data.getDateTime());
        ListView list = list(history);
        await(() -> list.getChildCount() == 1);
        // Clicks position 0 the way the list itself would; History must then be finishing and must
        // have started another activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(history.isFinishing());

        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals("History", intent.getStringExtra("call_from"));
        // The intent that History started is passed to a real MainActivity. Its thumbnail panel
        // must show, and slot four must load 3.jpg, width 43 (40 + 3).
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(VISIBLE, main.findViewById(R.id.lnr_thumnail).getVisibility());
        await(() -> main.findViewById(R.id.pro4).getVisibility() == View.GONE
                && server.count("/vi/TappedRow01/3.jpg") == 1);
        assertEquals(43, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imgview4)).getDrawable())
                .getBitmap().getWidth());
    }

    @Test
    public void deleteEmptiesHistory() throws Exception {
        History history = open("https://youtu.be/DeletedVid1", Common_Data.getDateTime(),
                "https://youtu.be/DeletedVid2", Common_Data.getDateTime());
        ListView list = list(history);
        await(() -> list.getChildCount() == 2);
        history.findViewById(R.id.imgview_delete).performClick();
        await(() -> list.getChildCount() == 0);
        // The database is read again so that the delete is confirmed in storage, not only in the
        // list.
        assertTrue(new Database(history).get_history_list().isEmpty());
    }

    @Test
    public void backClosesHistory() {
        // No rows are seeded, because back closes the screen whatever the list holds.
        History history = open();
        history.findViewById(R.id.imgview_back).performClick();
        assertTrue(history.isFinishing());
    }
}
