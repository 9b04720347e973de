/*
 * Shows the stored link history as a list with a thumbnail on each row, and lets the history be
 * cleared or an entry reopened. onCreate loads the rows from Database into list_history. The inner
 * adapter reads that field on every getCount and getView call, so replacing it and calling
 * notifyDataSetChanged refreshes the list. Tapping a row passes its link to MainActivity and
 * closes this screen.
 */
package com.lorberia.setwat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class History extends AppCompatActivity {

    ImageView imgview_back, imgview_delete;
    ListView lstview_history;

    List<history_been> list_history = new ArrayList<>();

    /**
     * Used by onCreate and the delete handler. Each Database method opens and closes its own
     * connection.
     */
    Database db = new Database(History.this);

    Base_adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        imgview_back = (ImageView) findViewById(R.id.imgview_back);
        imgview_delete = (ImageView) findViewById(R.id.imgview_delete);
        lstview_history = (ListView) findViewById(R.id.lstview_history);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        adView.loadAd(bannerRequest);

        list_history = db.get_history_list();
        adapter = new Base_adapter();
        lstview_history.setAdapter(adapter);

        imgview_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        imgview_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reassigning list_history is enough because the adapter reads the field directly.
                // The notify call makes the list view ask getCount again, which then returns 0.
                db.delete_history();
                list_history = db.get_history_list();
                adapter.notifyDataSetChanged();
            }
        });

        lstview_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(History.this, MainActivity.class);
                // Position i indexes list_history directly, matching getCount and getView. The
                // empty-string prefix turns a null link into the text "null".
                intent.putExtra("youtube_link", "" + list_history.get(i).getLink());
                intent.putExtra("call_from", "History");
                // finish runs before startActivity, so this screen leaves the back stack and
                // pressing back in MainActivity does not return here.
                finish();
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public class Base_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list_history.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the history_been. The click handler reads
            // list_history instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater mInflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            History.ViewHolder holder;

            // A recycled row already carries its ViewHolder as its tag, so only new rows inflate
            // the layout and look up their child views.
            if (view == null) {

                view = mInflater.inflate(R.layout.list_row, null);

                holder = new History.ViewHolder();

                holder.txt_link = (TextView) view.findViewById(R.id.txt_link);
                holder.txt_datetime = (TextView) view.findViewById(R.id.txt_date);
                holder.img_thum = (ImageView) view.findViewById(R.id.img_thum);

                view.setTag(holder);
            } else {
                holder = (History.ViewHolder) view.getTag();
            }

            Log.e("id", "" + list_history.get(i).getId());
            Log.e("link", "" + list_history.get(i).getLink());
            Log.e("link_id", "" + list_history.get(i).getLink_id());
            Log.e("datetime", "" + list_history.get(i).getDatetime());

            holder.txt_link.setText(list_history.get(i).getLink());
            holder.txt_datetime.setText(Common_Data.convet_datetime_format(list_history.get(i).getDatetime()));

            holder.img_thum.setScaleType(ImageView.ScaleType.FIT_XY);

            // The thumbnail URL is built from link_id. Picasso shows app_icon while loading and
            // when the image cannot be fetched, and resizes the result to 120 by 80 pixels.
            String path = "http://img.youtube.com/vi/" +
                    list_history.get(i).getLink_id()
                    + "/0.jpg";

            Picasso.with(History.this).load(path)
                    .resize(120, 80)
                    .placeholder(R.drawable.app_icon)
                    .error(R.drawable.app_icon)
                    .into(holder.img_thum);

            return view;
        }

    }

    private class ViewHolder {
        TextView txt_link, txt_datetime;
        ImageView img_thum;
    }
}
