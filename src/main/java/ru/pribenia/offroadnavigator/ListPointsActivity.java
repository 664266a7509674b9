/*
 * Shows three lists read through lib.db (points, routes from the Track table, and areas) and hands
 * the chosen row to MapsActivity. onCreate builds only the points list. The route and area lists
 * are rebuilt each time their tab button is clicked. The points list can be reordered by name,
 * type, id or distance from a location passed in the TLat and TLng string extras. CurrentSort
 * keeps the active mode between clicks of the sort button. Picking a row broadcasts its id with an
 * action string and then brings MapsActivity back to the front.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListPointsActivity extends AppCompatActivity {


    /**
     * SortPointsList fills this from the TLat and TLng extras when they parse.
     */
    private double CurrentLocationLatitude;
    private double CurrentLocationLongitude;
    /**
     * String resource id of the active points order; it is also used as the sort button's label,
     * and it starts at distance order.
     */
    private int CurrentSort=R.string.sorted_by_distance;
    private Button btPoints;
    private Button btRoutes;
    private Button btAreas;
    private Button btSort;
    private ListView lvRoutes;
    private ListView lvPoints;
    private ListView lvAreas;

    /**
     * Sorts the entries by ascending value and re-inserts them into a LinkedHashMap, so iteration
     * follows the sort. Collections.sort is stable, so equal values keep their entry-set order.
     * For example, {0=500.0, 1=20.0, 2=500.0} comes back as keys 1, 0, 2 when the entry set yields
     * 0 before 2.
     */
    private static Map<Integer, Double> sortByValue(final Map<Integer, Double> map) {
        List<Map.Entry<Integer, Double>> list =
                new LinkedList<Map.Entry<Integer, Double>>(map.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<Integer, Double>>() {

            @Override
            public int compare (final Map.Entry<Integer, Double> o1, final Map.Entry<Integer, Double> o2) {
                return (o1.getValue()).compareTo(o2.getValue())  ;
            }
        });

        Map<Integer, Double> result = new LinkedHashMap<Integer, Double>();
        for (Map.Entry<Integer, Double> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Shows only the areas list and hides the sort button, which only drives SortPointsList. It
     * requeries the areas on every click, highlights this tab in the dark primary color and grays
     * the other two.
     */
    public void OnbtAreasClick(View v)
    {
        lvPoints.setVisibility(View.GONE);
        btSort.setVisibility(View.GONE);
        lvRoutes.setVisibility(View.GONE);
        lvAreas.setVisibility(View.VISIBLE);
        SortAreasList(0);
        btPoints.setBackgroundColor(getResources().getColor(R.color.gray));
        btPoints.setTextColor(getResources().getColor(R.color.Black));
        btRoutes.setBackgroundColor(getResources().getColor(R.color.gray));
        btRoutes.setTextColor(getResources().getColor(R.color.Black));
        btAreas.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
        btAreas.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Switches back to the points list without requerying it, so the list keeps the order from the
     * last SortPointsList call.
     */
    public void OnbtPointsClick(View v)
    {
        lvPoints.setVisibility(View.VISIBLE);
        btSort.setVisibility(View.VISIBLE);
        lvRoutes.setVisibility(View.GONE);
        lvAreas.setVisibility(View.GONE);
        btPoints.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
        btPoints.setTextColor(getResources().getColor(R.color.white));
        btRoutes.setBackgroundColor(getResources().getColor(R.color.gray));
        btRoutes.setTextColor(getResources().getColor(R.color.Black));
        btAreas.setBackgroundColor(getResources().getColor(R.color.gray));
        btAreas.setTextColor(getResources().getColor(R.color.Black));
    }

    /**
     * Works like the areas tab but for routes. The argument 0 matches no sort mode, and
     * SortRoutesList does not read it.
     */
    public void OnbtRoutesClick(View v)
    {
        lvPoints.setVisibility(View.GONE);
        lvRoutes.setVisibility(View.VISIBLE);
        lvAreas.setVisibility(View.GONE);
        btSort.setVisibility(View.GONE);
        SortRoutesList(0);

        btPoints.setBackgroundColor(getResources().getColor(R.color.gray));
        btPoints.setTextColor(getResources().getColor(R.color.Black));
        btRoutes.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
        btRoutes.setTextColor(getResources().getColor(R.color.white));
        btAreas.setBackgroundColor(getResources().getColor(R.color.gray));
        btAreas.setTextColor(getResources().getColor(R.color.Black));
    }

    /**
     * Builds one map per Area row with the id and name under the from keys, so the adapter writes
     * them to tvIDArea and tvNameArea. sortBy is not read, and rows keep the order the query
     * returns.
     */
    public void SortAreasList(int sortBy) {
        String [] from = {"id", "text"};
        int [] to = {R.id.tvIDArea, R.id.tvNameArea};
        String where="";

        // With the area filter off, the query ends in LIMIT 0, so the list is emptied rather than
        // hidden.
        if (!lib.ReadBoolSettings("FILTER_AREAS_SHOW", true)) where = " Limit (0) ";

        ArrayList<Map<String,String>> al = new ArrayList<>(0);
        Cursor cursor = lib.db.rawQuery("SELECT id, name"+" FROM "+ "Area"+" WHERE  1 = 1  " + where, null);
        // moveToFirst is false for an empty result, which skips the loop and leaves al empty.
        if (cursor.moveToFirst()) {

            do {
                String ID = cursor.getString(0);
                String Name = cursor.getString(1);

                Map<String, String> m;
                m= new HashMap<>();
                m.put(from[0], ID);
                m.put(from[1], Name);
                al.add(m);

            } while (cursor.moveToNext());
        }
        cursor.close();

        ListAreasAdapter saItems =
                new ListAreasAdapter(
                        this, al, R.layout.list_areas_item, from, to);

        lvAreas.setAdapter(saItems);
    }

    /**
     * Rebuilds lvPoints in one of four orders chosen by a string resource id. Name and type orders
     * come from SQL, and chronology keeps the default id DESC. Distance takes the id DESC rows and
     * reorders them in memory by metres from the intent location. At most 1000 rows are read.
     */
    public void SortPointsList(int sortBy){
        // Stays null when TLat is missing or either extra fails to parse, which leaves every
        // distance text blank.
        Location currentlocation=null;
        try {
            String SLat = getIntent().getStringExtra("TLat");
            String SLng = getIntent().getStringExtra("TLng");
            if (SLat!= null) {
                CurrentLocationLatitude = Double.parseDouble(SLat);
                CurrentLocationLongitude = Double.parseDouble(SLng);
                // Only the latitude and longitude of this Location are used, by distanceBetween
                // below.
                currentlocation = new Location("");
                currentlocation.setLatitude(CurrentLocationLatitude);
                currentlocation.setLongitude(CurrentLocationLongitude);
            }
        } catch (Exception e) {
            ;}

        // The four keys map in order onto tvID, tvText, tvValue and ivImg in each list_points_item
        // row.
        String [] from = {"id", "text", "value", "image"};
        int [] to = {R.id.tvID, R.id.tvText, R.id.tvValue, R.id.ivImg};
        String where="";
        String order="id DESC";

        ArrayList<Map<String,String>> al = new ArrayList<>(0);
        Map<Integer, Double> M = new HashMap<>();

        if (sortBy == R.string.sorted_by_name) order = "name";
        else if (sortBy == R.string.sorted_by_type) order = "type"+", id DESC";

        // a failure while reading keeps the rows collected so far
        try {
            // LIMIT 0 lands inside the subquery, so the outer query also returns no rows.
            if (!lib.ReadBoolSettings("FILTER_POINTS_SHOW", true)) where = " Limit (0) ";

            // The inner select applies the filter; the outer one applies the order and the
            // 1000-row cap.
            Cursor cursor = lib.db.rawQuery("SELECT id, lat, lng"+", name, type"+", time"+" FROM (SELECT id, lat, lng, name, type, time"+" FROM "+ "Point"+" WHERE  1 = 1  " + where + " ) ORDER BY " + order + " LIMIT "+ 1000, null);
            if (cursor.moveToFirst()) {
                // cnt is the row's position in al and becomes its key in M, so rows can be found
                // again after sorting.
                int cnt =0;
                do {
                    String Distance="";
                    String ID = cursor.getString(0);
                    String  Lat = cursor.getString(1);
                    String  Lng = cursor.getString(2);
                    String Name = cursor.getString(3);
                    String Type = cursor.getString(4);
                    // Starts at 1.0, so a row without a computed distance still gets a number in
                    // M; with no location every row ties at 1.0.
                    float[] results = new float[]{1.0F};
                    if (currentlocation != null)
                        try {

                            // distanceBetween writes metres into results[0]. Under 1000 it shows
                            // whole metres, from 1000 to under 3000 one decimal of kilometres, and
                            // above that whole kilometres. For example, 850 gives 850, 2400 gives
                            // 2.4 and 12600 gives 13, each followed by the unit string. A parse
                            // failure leaves the text blank and 1.0 in M.
                            Location.distanceBetween (Double.parseDouble(Lat), Double.parseDouble(Lng), currentlocation.getLatitude(), currentlocation.getLongitude(),results);
                            if (results[0]<1000) Distance = String.format ("%.0f", results[0])+" "+ getString(R.string.metre); else
                            if ((results[0]>=1000)&(results[0]<3000)) Distance = String.format ("%.1f", results[0]/1000)+" "+ getString(R.string.kilometre); else
                            if (results[0]>=3000) Distance = String.format ("%.0f", results[0]/1000)+" "+ getString(R.string.kilometre);
                        } catch (Exception e) {
                            ;
                        }
                    M.put(cnt, (double) results[0]); // distance by row index

                    Map<String, String> m;
                    m= new HashMap<>();
                    m.put(from[0], ID);
                    m.put(from[1], Name);
                    m.put(from[2], Distance);
                    // The image id is stored as text; when binding an ImageView, SimpleAdapter
                    // parses such text as a resource id.
                    m.put(from[3], String.valueOf(lib.GetImageByTypePoint(Type)));

                    al.add(m);
                    cnt++;

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        try {
            if (sortBy == R.string.sorted_by_distance){
               // Replaces M with a LinkedHashMap of the same row indexes, ordered by ascending
               // distance; for the other modes M is used as built.
               M=sortByValue(M); // order row indexes by distance
            }

            ArrayList<Map<String,String>> al2 = new ArrayList<>(0); // with the new ordered list

            // Each key is an index into al, so rows are copied in M's iteration order. For
            // example, {0=900.0, 1=40.0} after sorting yields row 1, then row 0.
            for (Map.Entry<Integer, Double> entry : M.entrySet()) {  // now we extract from the map and create a new arraylist
                al2.add(al.get(entry.getKey()));
            }

            ListPointsAdapter saItems =
                    new ListPointsAdapter(
                            this, al2, R.layout.list_points_item, from, to);

            lvPoints.setAdapter(saItems);

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void SortRoutesList(int sortBy) {

            String [] from = {"id", "text"};
            int [] to = {R.id.tvIDRoute, R.id.tvNameRoute};
            String where="";

        if (!lib.ReadBoolSettings("FILTER_ROUTES_SHOW", true)) where = " Limit (0) ";

            ArrayList<Map<String,String>> al = new ArrayList<>(0);
            Cursor cursor = lib.db.rawQuery("SELECT id, name"+" FROM "+ "Track"+" WHERE  1 = 1  " + where, null);
            if (cursor.moveToFirst()) {

                do {
                    String ID = cursor.getString(0);
                    String Name = cursor.getString(1);

                    Map<String, String> m;
                    m= new HashMap<>();
                    m.put(from[0], ID);
                    m.put(from[1], Name);
                    al.add(m);

                } while (cursor.moveToNext());
            }
            cursor.close();

            ListRoutesAdapter saItems =
                    new ListRoutesAdapter(
                            this, al, R.layout.list_routes_item, from, to);

            lvRoutes.setAdapter(saItems);
    }



    /**
     * Runs before onCreate, so every resource lookup here, including sort labels and unit strings,
     * goes through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language)); }

    /**
     * Back does not call super. It starts MapsActivity with CLEAR_TOP and SINGLE_TOP, which reuses
     * a MapsActivity already in the task and closes the activities above it, this one included.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // getSupportActionBar returns null when the theme has no action bar, and the catch absorbs
        // the resulting exception.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            ;
        }
        setContentView(R.layout.activity_list_points);
        setTitle (R.string.title_activity_list_points);

        btSort = ListPointsActivity.this.findViewById(R.id.btSort);
        lvRoutes = ListPointsActivity.this.findViewById(R.id.lvRoutes);
        lvPoints = ListPointsActivity.this.findViewById(R.id.lvPoints);
        lvAreas = ListPointsActivity.this.findViewById(R.id.lvAreas);

        btPoints = ListPointsActivity.this.findViewById(R.id.btPoints);
        btRoutes = ListPointsActivity.this.findViewById(R.id.btRoutes);
        btAreas = ListPointsActivity.this.findViewById(R.id.btAreas);
        // Only the points list is filled here, in the initial distance order; routes and areas
        // wait for their tab clicks.
        SortPointsList(CurrentSort);
    }

    /**
     * Takes the area id from the clicked row's tvIDArea text and broadcasts it with action
     * select_area. It then returns to MapsActivity with the same flags as the back button.
     */
    public void onListAreasItemClick(View v)
    {
        TextView tvID = v.findViewById(R.id.tvIDArea);


        Intent intent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
        intent.putExtra("action", "select_area");
        intent.putExtra("id", tvID.getText().toString());
        getApplicationContext().sendBroadcast(intent);

        Intent intent2 = new Intent(this, MapsActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
    }

    /**
     * Same flow as the area click, using the route id from tvIDRoute and action select_route.
     */
    public void onListRoutesItemClick(View v) {

        TextView tvID = v.findViewById(R.id.tvIDRoute);


        Intent intent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
        intent.putExtra("action", "select_route");
        intent.putExtra("id", tvID.getText().toString());
        getApplicationContext().sendBroadcast(intent);

        Intent intent2 = new Intent(this, MapsActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
    }
    /**
     * Same flow, using the point id from tvID and action select_marker.
     */
    public void onListPointsItemClick(View v) {

        TextView tvID = v.findViewById(R.id.tvID);

        Intent intent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
        intent.putExtra("action", "select_marker");
        intent.putExtra("id", tvID.getText().toString());
        getApplicationContext().sendBroadcast(intent);

        Intent intent2 = new Intent(this, MapsActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
    }

    /**
     * Cycles name, chronology, distance, type and back to name. It reloads the points in the new
     * mode, then shows that mode's string on the button. A CurrentSort matching no case stays as
     * it is and reloads the same order.
     */
    public void onbtSortClick(View v)
    {
        switch (CurrentSort)
        {
            case R.string.sorted_by_name: CurrentSort = R.string.sorted_by_chronology; break;
            case R.string.sorted_by_chronology: CurrentSort = R.string.sorted_by_distance; break;
            case R.string.sorted_by_distance: CurrentSort = R.string.sorted_by_type; break;
            case R.string.sorted_by_type: CurrentSort = R.string.sorted_by_name; break;
        }
        SortPointsList(CurrentSort);
        btSort.setText(CurrentSort);

    }
}
