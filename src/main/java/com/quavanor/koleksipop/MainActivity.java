/*
 * Shows the albums as a two-argument-built grid from two parallel arrays. Position i uses
 * TITLES[i] for the label and ALBUMS[i] for the activity that a tap starts. The item count comes
 * from ALBUMS alone.
 */
package com.quavanor.koleksipop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The launcher: the fifteen albums in a grid; a tap opens the album's player. */
public class MainActivity extends Activity {
    /**
     * Index-aligned with TITLES: entry i here must be the player for title i. Both arrays must
     * keep the same length, since a shorter TITLES would throw during binding.
     */
    static final Class<?>[] ALBUMS = {
            Audioplayer_1604719988_4d36548d73.class, Audioplayer_1604720405_e4204e3ad6.class,
            Audioplayer_1604720494_87dc17f0e5.class, Audioplayer_1604720570_44feb02cb9.class,
            Audioplayer_1604720714_e7a6a15a23.class, Audioplayer_1604720864_f1bcb997da.class,
            Audioplayer_1604721048_1554545a0c.class, Audioplayer_1604721138_ee33583519.class,
            Audioplayer_1604721301_269ec75857.class, Audioplayer_1604721403_456cb10746.class,
            Audioplayer_1604721551_b1fdedc8c3.class, Audioplayer_1604721701_d18ff14baa.class,
            Audioplayer_1604721799_c621a283d2.class, Audioplayer_1604721892_b8cae16ab7.class,
            Audioplayer_1604721970_aefb66d4a7.class};
    static final int[] TITLES = {
            R.string.audioplayer_1604719988_4d36548d73_title, R.string.audioplayer_1604720405_e4204e3ad6_title,
            R.string.audioplayer_1604720494_87dc17f0e5_title, R.string.audioplayer_1604720570_44feb02cb9_title,
            R.string.audioplayer_1604720714_e7a6a15a23_title, R.string.audioplayer_1604720864_f1bcb997da_title,
            R.string.audioplayer_1604721048_1554545a0c_title, R.string.audioplayer_1604721138_ee33583519_title,
            R.string.audioplayer_1604721301_269ec75857_title, R.string.audioplayer_1604721403_456cb10746_title,
            R.string.audioplayer_1604721551_b1fdedc8c3_title, R.string.audioplayer_1604721701_d18ff14baa_title,
            R.string.audioplayer_1604721799_c621a283d2_title, R.string.audioplayer_1604721892_b8cae16ab7_title,
            R.string.audioplayer_1604721970_aefb66d4a7_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final RecyclerView albums = findViewById(R.id.albums);
        albums.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        albums.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around
                // the inflated item view.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.album_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(TITLES[position]);
                // Each bind replaces the view's click listener, so a recycled view starts the
                // album for its current position, not its old one.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(MainActivity.this, ALBUMS[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Taken from ALBUMS only; TITLES is indexed with the same positions.
                return ALBUMS.length;
            }
        });
    }
}
