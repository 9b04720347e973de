/*
 * Lets the user supply a short video link, takes its last 11 characters as the video id, records
 * the link in the history database and loads four thumbnail images for that id from
 * img.youtube.com into four image views. A link can arrive as a "youtube_link" intent extra, as
 * shared text in EXTRA_TEXT, or from the edit box and its save button. Each of these paths sets
 * the shared fields id and str_img_1 to str_img_4, which the save, share and search buttons read
 * later. DownloadImageTask fills the bitmap array by view tag so a tap can show a thumbnail full
 * size. DownloadFileFromURL writes a thumbnail into Common_Data.FILEPATH as <id>_<slot>.jpg, once
 * the target path has been checked to lie inside that folder, and then either toasts or opens a
 * share chooser. onCreate asks for storage permissions and loads a banner ad, and each thumbnail
 * tap requests an interstitial ad.
 */
package com.lorberia.setwat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends AppCompatActivity {
    /**
     * The link currently on screen. It is overwritten by whichever path ran last: the intent
     * extra, EXTRA_TEXT, or the edit box.
     */
    String youtube_link = "";
    EditText edt_youtube_link;
    TextView txt_save;
    /**
     * The video id taken from the end of youtube_link. Every thumbnail URL and every saved file
     * name is built from it.
     */
    String id;
    ImageView imgview_main, imgview1, imgview2, imgview3, imgview4;
    LinearLayout lnr_history;
    /**
     * Passed with the first permission request and with the repeat request from the rationale
     * dialog. onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSION_REQUEST_CODE = 205;
    Database db = new Database(this);
    /**
     * Thumbnail URLs for slots one to four. DownloadImageTask may rewrite str_img_1 to a
     * lower-resolution URL, so the save, share and search handlers always read its current value.
     */
    String str_img_1, str_img_2, str_img_3, str_img_4;
    LinearLayout lnr_save0, lnr_save1, lnr_save2, lnr_save3;
    LinearLayout lnr_share0, lnr_share1, lnr_share2, lnr_share3;
    LinearLayout lnr_close, lnr_img, lnr_main;
    /**
     * Starts as "main" and is then replaced by the "call_from" extra. Only the value "main" (in
     * any case) lets onCreate go on to read shared text from EXTRA_TEXT.
     */
    String call_from = "";
    RelativeLayout lnr_thumnail;
    ProgressBar pro1, pro2, pro3, pro4, pro_page;
    LinearLayout lnr_search;
    InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    /**
     * Index 0 to 3 matches the views tagged "1" to "4". Each slot stays null until its
     * DownloadImageTask finishes, so a tap before then sets a null bitmap on the full-size view.
     */
    Bitmap[] bitmap = new Bitmap[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any download can start. Each save and share handler calls it again just
        // before it writes.
        Common_Data.CreatePath();
        call_from = "main";

        lnr_thumnail = (RelativeLayout) findViewById(R.id.lnr_thumnail);
        lnr_history = (LinearLayout) findViewById(R.id.lnr_history);
        lnr_img = (LinearLayout) findViewById(R.id.lnr_img);
        lnr_main = (LinearLayout) findViewById(R.id.lnr_main);
        pro1 = (ProgressBar) findViewById(R.id.pro1);
        pro2 = (ProgressBar) findViewById(R.id.pro2);
        pro3 = (ProgressBar) findViewById(R.id.pro3);
        pro4 = (ProgressBar) findViewById(R.id.pro4);
        pro_page = (ProgressBar) findViewById(R.id.pro_page);
        edt_youtube_link = (EditText) findViewById(R.id.edt_youtube_link);
        txt_save = (TextView) findViewById(R.id.txt_save);
        imgview1 = (ImageView) findViewById(R.id.imgview1);
        imgview2 = (ImageView) findViewById(R.id.imgview2);
        imgview3 = (ImageView) findViewById(R.id.imgview3);
        imgview4 = (ImageView) findViewById(R.id.imgview4);
        imgview_main = (ImageView) findViewById(R.id.imgview_main);
        // FIT_XY stretches each bitmap to the view bounds without keeping its aspect ratio.
        imgview1.setScaleType(ImageView.ScaleType.FIT_XY);
        imgview2.setScaleType(ImageView.ScaleType.FIT_XY);
        imgview3.setScaleType(ImageView.ScaleType.FIT_XY);
        imgview4.setScaleType(ImageView.ScaleType.FIT_XY);
        imgview_main.setScaleType(ImageView.ScaleType.FIT_XY);
        lnr_save0 = (LinearLayout) findViewById(R.id.lnr_save0);
        lnr_save1 = (LinearLayout) findViewById(R.id.lnr_save1);
        lnr_save2 = (LinearLayout) findViewById(R.id.lnr_save2);
        lnr_save3 = (LinearLayout) findViewById(R.id.lnr_save3);
        lnr_share0 = (LinearLayout) findViewById(R.id.lnr_share0);
        lnr_share1 = (LinearLayout) findViewById(R.id.lnr_share1);
        lnr_share2 = (LinearLayout) findViewById(R.id.lnr_share2);
        lnr_share3 = (LinearLayout) findViewById(R.id.lnr_share3);
        lnr_search = (LinearLayout) findViewById(R.id.lnr_search);
        lnr_close = (LinearLayout) findViewById(R.id.lnr_close);

        // Both permissions go in one request. The results come back in this same order, which
        // onRequestPermissionsResult relies on when it reads grantResults[0] as read access and
        // grantResults[1] as write access.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE);

        // The tags must be set before any DownloadImageTask starts, because its onPostExecute
        // reads getTag() to choose which bitmap slot and spinner to update.
        imgview1.setTag("1");
        imgview2.setTag("2");
        imgview3.setTag("3");
        imgview4.setTag("4");



        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest bannerRequest = new AdRequest.Builder()
                .build();
        // The banner is loaded once per activity creation, using a plain request with no
        // test-device setting.
        adView.loadAd(bannerRequest);

        // Handles a link handed over in the "youtube_link" extra. If that extra is absent,
        // getStringExtra returns null and the length() call throws. The catch below then resets
        // call_from to "main", so the shared-text path is tried instead.
        try {
            Intent intent = getIntent();
            youtube_link = intent.getStringExtra("youtube_link");
            call_from = intent.getStringExtra("call_from");

            // A 4-character value is treated the same as an empty one, as in the shared-text path
            // below, and leaves the history entry visible instead of the thumbnails.
            if (youtube_link.length() == 0 || youtube_link.length() == 4) {
                Log.e("YouTube Link123 = ", "is empty");
                lnr_history.setVisibility(View.VISIBLE);
                lnr_thumnail.setVisibility(View.GONE);
            } else {
                lnr_history.setVisibility(View.GONE);
                lnr_thumnail.setVisibility(View.VISIBLE);
                Log.e("YouTube Link123 = ", "" + youtube_link);
                edt_youtube_link.setText("" + youtube_link);

                try {
                    id = youtube_link.substring(youtube_link.length() - 11, youtube_link.length());
                    Log.e("Youtube id123 = ", "" + id);

                    // The link goes into history before any thumbnail is fetched, so it is
                    // recorded even if every download later fails.
                    history_been been = new history_been();
                    been.setLink(youtube_link);
                    been.setDatetime(Common_Data.getDateTime());
                    been.setLink_id("" + id);
                    db.add_to_history(been);

                    // Slot one asks for the largest thumbnail (maxresdefault.jpg). Slots two to
                    // four ask for the numbered frames 1.jpg, 2.jpg and 3.jpg.
                    str_img_1 = "http://img.youtube.com/vi/" + id + "/maxresdefault.jpg";
                    str_img_2 = "http://img.youtube.com/vi/" + id + "/1.jpg";
                    str_img_3 = "http://img.youtube.com/vi/" + id + "/2.jpg";
                    str_img_4 = "http://img.youtube.com/vi/" + id + "/3.jpg";

                    Log.e("image1", "" + str_img_1);
                    Log.e("image2", "" + str_img_2);
                    Log.e("image3", "" + str_img_3);
                    Log.e("image4", "" + str_img_4);

                    // The four tasks run independently and can finish in any order. Each one
                    // updates only the slot named by its view's tag.
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview1)).execute(str_img_1);
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview2)).execute(str_img_2);
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview3)).execute(str_img_3);
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview4)).execute(str_img_4);


                } catch (Exception e) {
                    // Reached when the link is shorter than 11 characters, because substring then
                    // gets a negative start index. In that case neither the history record nor any
                    // download happens.
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            // Any failure in the extra-based path lands here. The shared-text branch below then
            // gets its chance to supply a link.
            call_from = "main";
            Log.e("Error", "" + e);
        }

        // Handles text shared into the app with EXTRA_TEXT. This branch also runs after the
        // extra-based path has already loaded a link, if call_from equals "main" in any case.
        if (call_from.equalsIgnoreCase("main")) {
            Bundle extras = getIntent().getExtras();
            try {
                // String concatenation turns a missing EXTRA_TEXT into the 4-character string
                // "null". That is why the check below also treats length 4 as empty. If there are
                // no extras at all, getExtras() returns null and the NullPointerException is
                // caught.
                youtube_link = "" + extras.getString(Intent.EXTRA_TEXT);
            } catch (NullPointerException e) {
                youtube_link = "";
            }
            if (youtube_link.length() == 0 || youtube_link.length() == 4) {
                Log.e("YouTube Link = ", "is empty");
                lnr_history.setVisibility(View.VISIBLE);
                lnr_thumnail.setVisibility(View.GONE);
            } else {
                lnr_history.setVisibility(View.GONE);
                lnr_thumnail.setVisibility(View.VISIBLE);
                Log.e("YouTube Link = ", "" + youtube_link);
                edt_youtube_link.setText("" + youtube_link);

                try {
                    // Uses the same last-11-characters rule as the extra-based path. A shared text
                    // that has anything after the id produces a wrong id.
                    id = youtube_link.substring(youtube_link.length() - 11, youtube_link.length());
                    Log.e("Youtube id = ", "" + id);
                    history_been been = new history_been();
                    been.setLink(youtube_link);
                    been.setDatetime(Common_Data.getDateTime());
                    been.setLink_id("" + id);
                    db.add_to_history(been);
                    str_img_1 = "http://img.youtube.com/vi/" + id + "/maxresdefault.jpg";
                    str_img_2 = "http://img.youtube.com/vi/" + id + "/1.jpg";
                    str_img_3 = "http://img.youtube.com/vi/" + id + "/2.jpg";
                    str_img_4 = "http://img.youtube.com/vi/" + id + "/3.jpg";

                    Log.e("image1", "" + str_img_1);
                    Log.e("image2", "" + str_img_2);
                    Log.e("image3", "" + str_img_3);
                    Log.e("image4", "" + str_img_4);


                    // Same four downloads as above. Because the fields are shared, these results
                    // replace any set by the extra-based path.
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview1)).execute(str_img_1);
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview2)).execute(str_img_2);
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview3)).execute(str_img_3);
                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview4)).execute(str_img_4);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }


        // Each thumbnail tap swaps the main layout for the full-size view, shows that slot's
        // stored bitmap, and starts a new interstitial request. onBackPressed reverses the swap.
        imgview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lnr_img.setVisibility(View.VISIBLE);
                lnr_main.setVisibility(View.GONE);
                imgview_main.setImageBitmap(bitmap[0]);
                load_interstitial_ad();
            }
        });

        imgview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lnr_img.setVisibility(View.VISIBLE);
                lnr_main.setVisibility(View.GONE);
                imgview_main.setImageBitmap(bitmap[1]);
                load_interstitial_ad();
            }
        });
        imgview3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lnr_img.setVisibility(View.VISIBLE);
                lnr_main.setVisibility(View.GONE);
                imgview_main.setImageBitmap(bitmap[2]);
                load_interstitial_ad();
            }
        });
        imgview4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lnr_img.setVisibility(View.VISIBLE);
                lnr_main.setVisibility(View.GONE);
                imgview_main.setImageBitmap(bitmap[3]);
                load_interstitial_ad();
            }
        });

        txt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box and a box without the short-link prefix both get the same error.
                // Nothing else changes in either case.
                if (edt_youtube_link.getText().toString().trim().length() > 0) {
                    // The prefix check guarantees at least 17 characters, so the substring below
                    // can never get a negative start. Unlike the onCreate paths, this path has no
                    // catch around it.
                    if (edt_youtube_link.getText().toString().trim().startsWith("https://youtu.be/")) {
                        lnr_history.setVisibility(View.GONE);
                        lnr_thumnail.setVisibility(View.VISIBLE);
                        youtube_link = edt_youtube_link.getText().toString().trim();

                        id = youtube_link.substring(youtube_link.length() - 11, youtube_link.length());
                        Log.e("Youtube id = ", "" + id);
                        history_been been = new history_been();
                        been.setLink(youtube_link);
                        been.setDatetime(Common_Data.getDateTime());
                        been.setLink_id("" + id);
                        db.add_to_history(been);
                        str_img_1 = "http://img.youtube.com/vi/" + id + "/maxresdefault.jpg";
                        str_img_2 = "http://img.youtube.com/vi/" + id + "/1.jpg";
                        str_img_3 = "http://img.youtube.com/vi/" + id + "/2.jpg";
                        str_img_4 = "http://img.youtube.com/vi/" + id + "/3.jpg";

                        Log.e("image1", "" + str_img_1);
                        Log.e("image2", "" + str_img_2);
                        Log.e("image3", "" + str_img_3);
                        Log.e("image4", "" + str_img_4);

                        // All four spinners are shown before the tasks start. Each spinner is
                        // hidden again in DownloadImageTask.onPostExecute for its own slot.
                        pro1.setVisibility(View.VISIBLE);
                        pro2.setVisibility(View.VISIBLE);
                        pro3.setVisibility(View.VISIBLE);
                        pro4.setVisibility(View.VISIBLE);

                        new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview1)).execute(str_img_1);
                        new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview2)).execute(str_img_2);
                        new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview3)).execute(str_img_3);
                        new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview4)).execute(str_img_4);

                    } else {
                        edt_youtube_link.setError("Wrong You Tube Link");
                    }
                } else {
                    edt_youtube_link.setError("Wrong You Tube Link");
                }
            }
        });

        lnr_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the History screen. This activity stays on the back stack underneath it.
                Intent intent = new Intent(MainActivity.this, History.class);
                startActivity(intent);
            }
        });


        lnr_save0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot N is saved as <id>_N.jpg, and an existing file stops a second download.
                // Once slot one has been saved automatically after it loads, tapping this button
                // shows the already-exists toast.
                File saved_file = new File(Common_Data.FILEPATH + id + "_0.jpg");
                if (saved_file.exists()) {
                    Toast.makeText(MainActivity.this, "Image Already Exit", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("image1", "" + str_img_1);
                    String url = str_img_1;
                    String call_from = "save";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_0.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    // Arguments are URL, absolute target path, mode and share name. In save mode
                    // the fourth argument is only stored and never read.
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, Common_Data.FILEPATH);
                }
            }
        });

        lnr_save1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File saved_file = new File(Common_Data.FILEPATH + id + "_1.jpg");
                if (saved_file.exists()) {
                    Toast.makeText(MainActivity.this, "Image Already Exit", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("Youtube id = ", "" + id);
                    String url = str_img_2;
                    String call_from = "save";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_1.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, Common_Data.FILEPATH);
                }
            }
        });
        lnr_save2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File saved_file = new File(Common_Data.FILEPATH + id + "_2.jpg");
                if (saved_file.exists()) {
                    Toast.makeText(MainActivity.this, "Image Already Exit", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("Youtube id = ", "" + id);
                    String url = str_img_3;
                    String call_from = "save";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_2.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, Common_Data.FILEPATH);
                }
            }
        });
        lnr_save3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File saved_file = new File(Common_Data.FILEPATH + id + "_3.jpg");
                if (saved_file.exists()) {
                    Toast.makeText(MainActivity.this, "Image Already Exit", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("Youtube id = ", "" + id);
                    String url = str_img_4;
                    String call_from = "save";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_3.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, Common_Data.FILEPATH);
                }
            }
        });

        lnr_share0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing reuses a saved file if there is one. Otherwise it downloads first and
                // shares from DownloadFileFromURL.onPostExecute once the file has been written.
                String FilePath = Common_Data.FILEPATH + id + "_0.jpg";
                String fileNameWithExtension = id + "_0.jpg";

                File img = new File(Common_Data.FILEPATH + id + "_0.jpg");
                if (img.exists()) {
                    share(FilePath, fileNameWithExtension);
                } else {
                    Log.e("image1", "" + str_img_1);
                    String url = str_img_1;
                    String call_from = "share";
                    String fileName = id + "_0.jpg";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_0.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    // Here the fourth argument is the bare file name, because share() rebuilds the
                    // full path from Common_Data.FILEPATH and that name.
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, fileName);
                }
            }
        });

        lnr_share1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String FilePath = Common_Data.FILEPATH + id + "_1.jpg";
                String fileNameWithExtension = id + "_1.jpg";

                File img = new File(Common_Data.FILEPATH + id + "_1.jpg");
                if (img.exists()) {
                    share(FilePath, fileNameWithExtension);
                } else {
                    Log.e("image1", "" + str_img_2);
                    String url = str_img_2;
                    String call_from = "share";
                    String fileName = id + "_1.jpg";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_1.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, fileName);
                }
            }
        });
        lnr_share2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String FilePath = Common_Data.FILEPATH + id + "_2.jpg";
                String fileNameWithExtension = id + "_2.jpg";

                File img = new File(Common_Data.FILEPATH + id + "_2.jpg");
                if (img.exists()) {
                    share(FilePath, fileNameWithExtension);
                } else {
                    Log.e("image1", "" + str_img_3);
                    String url = str_img_3;
                    String call_from = "share";
                    String fileName = id + "_2.jpg";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_2.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, fileName);
                }
            }
        });
        lnr_share3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String FilePath = Common_Data.FILEPATH + id + "_3.jpg";
                String fileNameWithExtension = id + "_3.jpg";

                File img = new File(Common_Data.FILEPATH + id + "_3.jpg");
                if (img.exists()) {
                    share(FilePath, fileNameWithExtension);

                } else {
                    Log.e("image1", "" + str_img_4);
                    String url = str_img_4;
                    String call_from = "share";
                    String fileName = id + "_3.jpg";
                    Common_Data.CreatePath();
                    String FileName = Common_Data.FILEPATH + id + "_3.jpg";
                    pro_page.setVisibility(View.VISIBLE);
                    new MainActivity.DownloadFileFromURL().execute(url, FileName, call_from, fileName);
                }
            }
        });

        lnr_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The search query is the slot-one URL with maxresdefault.jpg replaced by
                // sddefault.jpg. If the fallback has already changed str_img_1 to 0.jpg, the
                // replace finds nothing and the 0.jpg URL is sent as it is.
                String url = "https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q=" + str_img_1.replace("maxresdefault.jpg","sddefault.jpg");
                intent.setData(Uri.parse(url));
                // The intent is ACTION_VIEW plus the BROWSABLE category, so the search URL opens
                // in whatever browser the system picks.
                startActivity(intent);
            }
        });

        lnr_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the panels are swapped. id, the URLs and the bitmaps keep their values
                // until a new link is loaded.
                lnr_thumnail.setVisibility(View.GONE);
                lnr_history.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Every call builds a new InterstitialAd and replaces the previous one in mInterstitialAd. The
     * ad is shown from the listener as soon as it loads.
     */
    private void load_interstitial_ad() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows the ad over the full-size thumbnail as soon as it is ready.
                // showInterstitial checks isLoaded first.
                showInterstitial();
            }

            @Override
            public void onAdClosed() {
                Log.e("AdClosed", "AdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code is not included in the log message.
                Log.e("Ad failed to load", "Ad failed to load! error code:");
            }

            @Override
            public void onAdLeftApplication() {
                Log.e("Ad left application!", "Ad left application!");
                Toast.makeText(MainActivity.this, "Ad left application!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdOpened() {
                Log.e("Ad is opened!", "Ad is opened!");
            }
        });
    }


    /**
     * Fetches one thumbnail off the main thread and shows it in the view passed to the
     * constructor. The view's tag decides which bitmap slot and spinner the result updates.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * Set only when the slot-one URL was rewritten after a failure. onPostExecute reads it to
         * skip storing and auto-saving, leaving that to the new task.
         */
        boolean retried = false;
        String img_id = "";
        /**
         * Holds the decoded bitmap for onPostExecute. It is the same object that doInBackground
         * returns as result.
         */
        Bitmap thumbnail = null;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            try {

                // BitmapFactory.decodeStream returns null rather than throwing when the data is
                // not a decodable image. In that case no retry happens and the slot ends up null.
                InputStream in = new java.net.URL(urldisplay).openStream();
                thumbnail = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Fall back to a lower resolution thumbnail and retry in the first view
                Log.e("youtube_link123", "" + str_img_1);
                // A failed load of any of the four thumbnails lands here. The two checks run in
                // sequence, so a link still ending in maxresdefault.jpg is rewritten to
                // sddefault.jpg and then at once to 0.jpg. The retry never requests sddefault.jpg.
                if (str_img_1.endsWith("maxresdefault.jpg")) {
                    str_img_1 = "http://img.youtube.com/vi/" + id + "/sddefault.jpg";
                    retried = true;
                }
                if (str_img_1.endsWith("sddefault.jpg")) {
                    str_img_1 = "http://img.youtube.com/vi/" + id + "/0.jpg";
                    retried = true;
                }
                // Only a rewrite sets retried, so slot one is retried once with 0.jpg, whichever
                // view failed, and a failure of 0.jpg itself ends there.
                if (retried) {

                    new MainActivity.DownloadImageTask((ImageView) findViewById(R.id.imgview1)).execute(str_img_1);

                }
                Log.e("eror456", "" + e);
            }
            return thumbnail;
        }

        protected void onPostExecute(Bitmap result) {


            // The tag values "1" to "4" set in onCreate map to bitmap indexes 0 to 3 and to
            // spinners pro1 to pro4.
            img_id = bmImage.getTag().toString();


            if (img_id.equalsIgnoreCase("1")){
                // Slot one stores its bitmap and saves <id>_0.jpg unless this task started the
                // retry in doInBackground, which then fills the slot. The other three slots store
                // whatever came back, null included.
                if (!retried){
                    bitmap[0] = thumbnail;
                    pro1.setVisibility(View.GONE);
                    Common_Data.CreatePath();
                    Log.e("call url", "" + str_img_1);
                    String url = str_img_1;
                    String call_from = "save";
                    String FileName = Common_Data.FILEPATH + id + "_0.jpg";
                    File saved_file = new File(Common_Data.FILEPATH + id + "_0.jpg");
                    if (!saved_file.exists()) {
                        // The automatic save passes the folder as the fourth argument, as the save
                        // buttons do, so a successful copy ends with the "Image Save to" toast.
                        new DownloadFileFromURL().execute(url, FileName, call_from, Common_Data.FILEPATH);
                    }
                }
            }
            if (img_id.equalsIgnoreCase("2")) {
                bitmap[1] = thumbnail;
                pro2.setVisibility(View.GONE);
            }
            if (img_id.equalsIgnoreCase("3")) {
                bitmap[2] = thumbnail;
                pro3.setVisibility(View.GONE);
            }
            if (img_id.equalsIgnoreCase("4")) {
                bitmap[3] = thumbnail;
                pro4.setVisibility(View.GONE);

            }
            // The view is updated even when result is null, which clears any image it showed
            // before.
            bmImage.setImageBitmap(result);


        }
    }


    /**
     * Copies one URL to a file under Common_Data.FILEPATH. It then either toasts the result or
     * shares the file, depending on the mode argument.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask calls onPostExecute only
         * after doInBackground has returned, so these fields hold the values from that call.
         */
        String path,filename;
        String call="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                path = f_url[1];
                call = f_url[2];
                filename = f_url[3];
                Log.e("call_from", "" + call);
                // The path is checked before any connection is opened, so a rejected path never
                // creates a file. The IOException goes to the catch and onPostExecute then shows
                // "Image Not Saved".
                if (!isInsideBaseFolder(path)) {
                    throw new IOException("Invalid file name: " + path);
                }
                // This first connection is used only to read the content length. The bytes
                // themselves are read through the separate stream opened by url.openStream()
                // below.
                URLConnection conection = url.openConnection();
                conection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                OutputStream output = new FileOutputStream(path);

                // The file is copied in chunks of up to 1024 bytes. Each published percentage is
                // total*100/length. For example, after 51200 of 102400 bytes the value is "50".
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Registers the new JPEG with the media store so gallery apps can list it. No
                // completion callback is passed.
                MediaScannerConnection.scanFile(MainActivity.this,
                        new String[] { path }, new String[] { "image/jpeg" },
                        null);
                // Returning the path is the signal of success. onPostExecute tests only whether
                // this value is null.
                return path;
            } catch (Exception e) {
                // Any failure ends here and returns null, so onPostExecute neither shows the save
                // toast nor shares a file that was not written.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            // Hides the page spinner that the save and share handlers showed. The automatic save
            // from slot one never showed it, so hiding it then has no effect.
            pro_page.setVisibility(View.GONE);
            if (s == null) {
                Toast.makeText(MainActivity.this, "Image Not Saved", Toast.LENGTH_SHORT).show();
            } else if (call.equalsIgnoreCase("share")) {

                // In share mode, filename holds the bare name passed as the fourth argument, and
                // share() joins it to Common_Data.FILEPATH.
                share(path, filename);
            } else {
                Toast.makeText(MainActivity.this, "Image Save to " + path, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Resolves both paths with getCanonicalPath, which removes ".." segments and follows symbolic
     * links, and then does a prefix comparison.
     */
    private boolean isInsideBaseFolder(String filePath) throws IOException {
        String base = new File(Common_Data.FILEPATH).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        // Adding the separator prevents a match on a sibling folder with a longer name. With base
        // "/b", "/b2/x.jpg" fails against "/b/", and "/b/../x.jpg" fails because it resolves to
        // "/x.jpg". The base folder itself also fails.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }


    /**
     * Sends one JPEG through the system chooser. The file is located by joining
     * Common_Data.FILEPATH and fileNameWithExtension.
     */
    private void share(String FilePath, String fileNameWithExtension) {
        String path = Common_Data.FILEPATH;
        String f_name = "" + fileNameWithExtension;
        Log.e("path", "" + path);
        Log.e("f_name", "" + f_name);
        File sharingFile = new File(path, f_name);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        Uri uri = Uri.fromFile(sharingFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share image"));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Check Build Version
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // The length guards cover a dismissed request, where grantResults is empty. Both flags are
        // then false, and the denial branch runs.
        boolean readStorageandroid = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean writeStorageandroid = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:

                if (readStorageandroid && writeStorageandroid) {
                    Log.e("Permission", "Permission Grangted");
                } else {
                    // Runtime permission rationale exists only from Android M onward. On older
                    // versions a denial is simply ignored.
                    if (currentapiVersion >= Build.VERSION_CODES.M) {
                        // shouldShowRequestPermissionRationale returns false after the user has
                        // chosen not to be asked again. In that case no dialog appears and the app
                        // continues without storage access.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessageOKCancel("You need to allow access to All the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // Choosing OK asks again with the same request code,
                                                // so the answer returns to this same method.
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        PERMISSION_REQUEST_CODE);

                                            }
                                        }
                                    });
                        }

                    }
                }
        }
    }

    /**
     * Cancel has no listener and only dismisses the dialog. OK runs the listener passed in as
     * okListener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        // If the full-size thumbnail is showing, back returns to the main layout. Otherwise it
        // finishes the activity.
        if (lnr_img.getVisibility() == View.VISIBLE) {
            lnr_img.setVisibility(View.GONE);
            lnr_main.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    private void showInterstitial() {
        // The ad is shown only if it has finished loading. This matters because the method is
        // called only from onAdLoaded and would otherwise have nothing to display.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

}
