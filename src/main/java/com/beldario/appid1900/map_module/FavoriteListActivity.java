/*
 * Reads the favourite rows of the user table once in onCreate, shows them through HistoryAdapter
 * and, on a tap, hands the chosen row back as the activity result and finishes. The database is
 * closed right after the query. The list and the click handler both work from the rows kept in
 * favorites.
 */
package com.beldario.appid1900.map_module;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldario.appid1900.R;
import com.beldario.appid1900.adapter.HistoryAdapter;
import com.beldario.appid1900.database.UserTable;

import java.util.HashMap;

/**
 * Lists the favourite markers of the user database; a tap returns the marker's latitude,
 * longitude and name to the caller.
 */
public class FavoriteListActivity extends AppCompatActivity {

    /**
     * onItemClick reads this with the tapped list position as key.
     */
    private SparseArray<HashMap<String, String>> favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_list);
        setTitle(R.string.directions_favorites);

        UserTable userTable = new UserTable(this);
        userTable.createTableIfNotExists();
        favorites = userTable.select(new String[]{"name", "address", "latitude", "longitude"},
                "favorite=?", new String[]{"1"});
        // Closing here is possible because the rows are already held in favorites.
        userTable.closeDatabase();

        // Rows show the name with the address below it, as the search history does.
        ListView listView = findViewById(R.id.favorite_list_lv);
        listView.setAdapter(new HistoryAdapter(this, favorites));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> row = favorites.get(position);
                Intent data = new Intent();
                // The value is stored as text and parsed here, so a row without a number in this
                // column throws from parseDouble.
                data.putExtra("latitude", Double.parseDouble(row.get("latitude")));
                data.putExtra("longitude", Double.parseDouble(row.get("longitude")));
                data.putExtra("name", row.get("name"));
                // The caller reads latitude and longitude as doubles and name as a String; leaving
                // with Back gives RESULT_CANCELED with no data.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
