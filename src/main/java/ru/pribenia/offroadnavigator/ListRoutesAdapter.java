/*
 * A SimpleAdapter for route rows. Its text override calls the superclass unchanged, so id and name
 * bind to their TextViews as usual.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ListRoutesAdapter extends SimpleAdapter {
    public ListRoutesAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
      super(context, data, resource, from, to);
    }
    @Override
    public void setViewText(TextView v, String s) {
      super.setViewText(v, s);
    }
  }
