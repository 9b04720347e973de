/*
 * Robolectric tests of MainActivity, each starting from the launcher or share intent a phone would
 * send, with ThumbnailServer answering the four thumbnail downloads. The helpers type a link and
 * press save, read view visibility and bitmap widths, and wait through ThumbnailServer.await until
 * the progress bars hide or a toast appears. assertShowsLink gathers the checks that every
 * accepted link must pass, down to the single history row it adds. The widths tell which file a
 * slot shows: 64 for maxresdefault.jpg and 40 + N for N.jpg.
 */
package com.lorberia.setwat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.lorberia.setwat.ThumbnailServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the main screen does, each from the intent that a phone would start it with.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity must request these two permissions together and in this order, because
     * assertArrayEquals also compares order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public final ThumbnailServer server = new ThumbnailServer();

    /**
     * A launcher intent carries no link, so the screen must open on the history panel.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * The link arrives in EXTRA_TEXT, as when another app shares text into this one.
     */
    private static MainActivity share(String link) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)).setup().get();
    }

    private static void type(MainActivity activity, String link) {
        ((EditText) activity.findViewById(R.id.edt_youtube_link)).setText(link);
        // The click on save is what makes the activity read and check the field.
        activity.findViewById(R.id.txt_save).performClick();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static int width(Activity activity, int id) {
        // Reads the bitmap's width rather than the view's, because that width tells which server
        // file the slot holds. The cast fails on a slot that shows any other kind of drawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** Waits for the four thumbnail downloads to end. */
    private static void awaitThumbnails(MainActivity activity) throws InterruptedException {
        // A slot's progress bar turns GONE when its download has ended, whether the download
        // loaded or failed.
        await(() -> visibility(activity, R.id.pro1) == GONE && visibility(activity, R.id.pro2) == GONE
                && visibility(activity, R.id.pro3) == GONE && visibility(activity, R.id.pro4) == GONE);
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a matching toast is missed if another toast
        // follows it before a check.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertShowsLink(MainActivity activity, String link) throws InterruptedException {
        assertEquals(GONE, visibility(activity, R.id.lnr_history));
        assertEquals(VISIBLE, visibility(activity, R.id.lnr_thumnail));
        assertEquals(link, ((EditText) activity.findViewById(R.id.edt_youtube_link)).getText().toString());
        awaitThumbnails(activity);
        // Slots one to four must hold maxresdefault.jpg (64), then 1.jpg, 2.jpg and 3.jpg (41, 42,
        // 43).
        assertEquals(64, width(activity, R.id.imgview1));
        assertEquals(41, width(activity, R.id.imgview2));
        assertEquals(42, width(activity, R.id.imgview3));
        assertEquals(43, width(activity, R.id.imgview4));
        // Each accepted link must write exactly one row, whose link_id is the link's last eleven
        // characters, for example "SharedVid01".
        List<history_been> rows = new Database(activity).get_history_list();
        assertEquals(1, rows.size());
        assertEquals(link, rows.get(0).getLink());
        assertEquals(link.substring(link.length() - 11), rows.get(0).getLink_id());
    }

    @Test
    public void plainLaunchShowsHistoryPanelAndAsksForStorage() {
        MainActivity activity = launch();
        assertEquals(VISIBLE, visibility(activity, R.id.lnr_history));
        assertEquals(GONE, visibility(activity, R.id.lnr_thumnail));
        // This is the request that the activity made during setup.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(new Database(activity).get_history_list().isEmpty());
    }

    @Test
    public void sharedLinkIsRecordedShownAndItsFirstThumbnailSaved() throws Exception {
        MainActivity activity = share("https://youtu.be/SharedVid01");
        assertShowsLink(activity, "https://youtu.be/SharedVid01");
        // The first slot is saved as <id>_0.jpg, and its width of 64 shows that the file came from
        // maxresdefault.jpg.
        String first = Common_Data.FILEPATH + "SharedVid01_0.jpg";
        awaitToast("Image Save to " + first);
        assertEquals(64, BitmapFactory.decodeFile(first).getWidth());
    }

    @Test
    public void typedLinkIsTakenOnlyFromYoutuBe() throws Exception {
        MainActivity activity = launch();
        EditText field = (EditText) activity.findViewById(R.id.edt_youtube_link);
        // Blank text and a non-youtu.be host must both set the same error. The error is cleared
        // between the two tries so the second check cannot pass on the leftover one.
        type(activity, "  ");
        assertEquals("Wrong You Tube Link", field.getError().toString());
        field.setError(null);
        type(activity, "https://www.example.com/watch?v=TypedVid001");
        assertEquals("Wrong You Tube Link", field.getError().toString());
        // A rejected link must leave the thumbnail panel hidden.
        assertEquals(GONE, visibility(activity, R.id.lnr_thumnail));

        type(activity, "https://youtu.be/TypedVid001");
        assertShowsLink(activity, "https://youtu.be/TypedVid001");
    }

    @Test
    public void missingThumbnailFallsBackToZeroJpgInSlotOne() throws Exception {
        // The server answers maxresdefault.jpg with a 404 for ids starting with "Fall", so slot
        // one must show 0.jpg, width 40 (40 + 0).
        MainActivity activity = share("https://youtu.be/FallBack001");
        awaitThumbnails(activity);
        assertEquals(40, width(activity, R.id.imgview1));
    }

    @Test
    public void thumbnailsThatAllFailAreRetriedOnceAndNeitherSavedNorShared() throws Exception {
        MainActivity activity = share("https://youtu.be/GoneVideo01");
        awaitThumbnails(activity);
        awaitToast("Image Not Saved");
        // The request count must stay the same across 300 ms, so no download is still being
        // retried; maxresdefault.jpg must have been requested exactly once.
        int requests = server.requests.size();
        Thread.sleep(300);
        assertEquals(requests, server.requests.size());
        assertEquals(1, server.count("/vi/GoneVideo01/maxresdefault.jpg"));
        assertFalse(new File(Common_Data.FILEPATH + "GoneVideo01_0.jpg").exists());

        // Earlier started activities are cleared first, so the null check below proves that the
        // share click started nothing.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.lnr_share1).performClick();
        // Waits until the share attempt has ended, shown by pro_page hiding, before checking that
        // nothing was started.
        await(() -> visibility(activity, R.id.pro_page) == GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappedThumbnailShowsFullSizeUntilBack() throws Exception {
        MainActivity activity = share("https://youtu.be/PreviewVid1");
        awaitThumbnails(activity);
        // Slot three shows 2.jpg, so the full-size view must also have width 42.
        activity.findViewById(R.id.imgview3).performClick();
        assertEquals(VISIBLE, visibility(activity, R.id.lnr_img));
        assertEquals(GONE, visibility(activity, R.id.lnr_main));
        assertEquals(42, width(activity, R.id.imgview_main));

        // The first back only closes the preview; the second back finishes the activity.
        activity.onBackPressed();
        assertEquals(GONE, visibility(activity, R.id.lnr_img));
        assertEquals(VISIBLE, visibility(activity, R.id.lnr_main));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesTheThumbnailOnceThenSaysItExists() throws Exception {
        MainActivity activity = share("https://youtu.be/SavedThumb1");
        awaitThumbnails(activity);
        String third = Common_Data.FILEPATH + "SavedThumb1_2.jpg";
        // lnr_save2 saves the third slot as <id>_2.jpg, and a width of 42 shows that 2.jpg was
        // written.
        activity.findViewById(R.id.lnr_save2).performClick();
        awaitToast("Image Save to " + third);
        assertEquals(42, BitmapFactory.decodeFile(third).getWidth());
        assertEquals(GONE, visibility(activity, R.id.pro_page));

        activity.findViewById(R.id.lnr_save2).performClick();
        // The toast is read without waiting, so the already-exists case must show its toast at
        // once.
        assertEquals("Image Already Exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareDownloadsThenOffersTheFile() throws Exception {
        MainActivity activity = share("https://youtu.be/SharedPic01");
        awaitThumbnails(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Earlier starts are cleared so that the next started activity is the chooser.
        shadow.clearNextStartedActivities();
        activity.findViewById(R.id.lnr_share1).performClick();
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Intent.createChooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and that
        // intent's EXTRA_STREAM must be the saved file's URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // lnr_share1 shares the second slot, saved as <id>_1.jpg with 1.jpg's width of 41.
        File file = new File(Common_Data.FILEPATH + "SharedPic01_1.jpg");
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(41, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertEquals(GONE, visibility(activity, R.id.pro_page));
    }

    @Test
    public void searchOpensTheImageSearchOfTheFirstThumbnail() throws Exception {
        MainActivity activity = share("https://youtu.be/SearchVid01");
        activity.findViewById(R.id.lnr_search).performClick();
        // The search intent is checked before the downloads end, so the activity must start it at
        // once. The thumbnails are awaited last so that no download outlives the test's server.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q="
                + "http://img.youtube.com/vi/SearchVid01/sddefault.jpg", view.getDataString());
        awaitThumbnails(activity);
    }

    @Test
    public void closeHidesTheThumbnailsAndShowsHistory() throws Exception {
        MainActivity activity = share("https://youtu.be/ClosedVid01");
        // The panels must switch at once, while the downloads still run; they are awaited
        // afterwards.
        activity.findViewById(R.id.lnr_close).performClick();
        assertEquals(GONE, visibility(activity, R.id.lnr_thumnail));
        assertEquals(VISIBLE, visibility(activity, R.id.lnr_history));
        awaitThumbnails(activity);
    }

    @Test
    public void deniedStorageExplainsThenOkAsksAgainAndCancelDoesNot() throws Exception {
        MainActivity activity = launch();
        // With the rationale flag set for WRITE_EXTERNAL_STORAGE, a denial must bring up the
        // explanation dialog.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        // Both permissions come back denied under request code 205, and the test expects the
        // dialog that the activity shows in reply.
        activity.onRequestPermissionsResult(205, STORAGE, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to All the permissions",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !dialog.isShowing());
        // assertSame against the earlier request object proves that Cancel made no new request.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(205, STORAGE, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK must lead to a new request for the same two permissions.
        await(() -> shadowOf(activity).getLastRequestedPermission() != first);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void historyPanelOpensTheHistoryScreen() {
        MainActivity activity = launch();
        activity.findViewById(R.id.lnr_history).performClick();
        assertEquals(History.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkClimbingOutOfTheFolderWritesNothingThere() throws Exception {
        MainActivity activity = launch();
        // As the history rows take it, the id is the link's last eleven characters, "/../../../x".
        // The save name therefore becomes FILEPATH plus "/../../../x_1.jpg".
        type(activity, "https://youtu.be/../../../x");
        awaitThumbnails(activity);
        String outside = Common_Data.FILEPATH + "/../../../x_1.jpg";
        activity.findViewById(R.id.lnr_save1).performClick();
        awaitToast("Image Not Saved");
        // getCanonicalFile resolves the dots, so both checks look where the climbing paths for
        // slots _1 and _0 would land.
        assertFalse(new File(outside).getCanonicalFile().exists());
        assertFalse(new File(Common_Data.FILEPATH + "/../../../x_0.jpg").getCanonicalFile().exists());
    }
}
