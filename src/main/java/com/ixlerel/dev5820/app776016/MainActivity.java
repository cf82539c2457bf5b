/*
 * Builds a plain ListView of the four player screens' titles and starts the activity of the screen
 * that is tapped.
 */
package com.ixlerel.dev5820.app776016;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the player screens by their titles and opens the one picked. The screens'
 * Up button comes back here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both arrays
     * must keep the same length and order.
     */
    private static final Class<?>[] SCREENS = {Audioplayer_1591465920_10f52a863f.class, Audioplayer_1591466085_58c984b033.class,
            Audioplayer_1591466730_b07a40a5d9.class, Audioplayer_1591466978_064577717a.class};
    private static final int[] TITLES = {R.string.Audioplayer_1591465920_10f52a863f_activity_title,
            R.string.Audioplayer_1591466085_58c984b033_activity_title, R.string.Audioplayer_1591466730_b07a40a5d9_activity_title,
            R.string.Audioplayer_1591466978_064577717a_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once in onCreate, so they follow the locale in effect when this
        // activity was created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index in the adapter. With no header rows added, it equals the index
        // into SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
