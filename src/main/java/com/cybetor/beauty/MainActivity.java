/*
 * Home screen whose six handlers each open ImageGridActivity for a fixed category id (1, 2, 3, 11,
 * 12 or 14). The id is passed as the "catagory" extra, which the grid reads in onCreate.
 */
package com.cybetor.beauty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanviren.cloudscan.R;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);
    }

    @Override
    public void onBackPressed() {
        // Stops the inherited image loader before the screen closes.
        imageLoader.stop();
        super.onBackPressed();
    }

    /**
     * Handlers differ only in the category id; that id is what the grid uses for provider rows and
     * server requests.
     */
    public void onSexClick(View view) {
        Intent  grid = new Intent(this, ImageGridActivity.class);
        grid.putExtra("catagory", 1);
        startActivity(grid);
    }
    
    public void onBosomClick(View view) {
        Intent  grid = new Intent(this, ImageGridActivity.class);
        grid.putExtra("catagory", 2);
        startActivity(grid);
    }

    public void onLegClick(View view) {
        Intent  grid = new Intent(this, ImageGridActivity.class);
        grid.putExtra("catagory", 3);
        startActivity(grid);
    }

    public void onFreshClick(View view) {
        Intent  grid = new Intent(this, ImageGridActivity.class);
        grid.putExtra("catagory", 11);
        startActivity(grid);
    }
    
    public void onArtClick(View view) {
        Intent  grid = new Intent(this, ImageGridActivity.class);
        grid.putExtra("catagory", 12);
        startActivity(grid);
    }

    public void onBreechClick(View view) {
        Intent  grid = new Intent(this, ImageGridActivity.class);
        grid.putExtra("catagory", 14);
        startActivity(grid);
    }
}
