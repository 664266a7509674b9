/*
 * A SimpleAdapter that binds list entries, given as maps, to row views. Its setViewText override
 * only delegates to the parent, so text binding is unchanged.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ListAreasAdapter extends SimpleAdapter {

    public ListAreasAdapter(Context context, List<? extends Map<String, ?>> data,   int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
    }

}
