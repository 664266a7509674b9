/*
 * A SimpleAdapter for point rows whose two overrides just call the superclass, so each from key's
 * value is bound to the view with the matching to id exactly as SimpleAdapter does.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ListPointsAdapter extends SimpleAdapter {
    public ListPointsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
      super(context, data, resource, from, to);
    }
    @Override
    public void setViewImage(ImageView v, int i) {
      super.setViewImage(v, i);
    }
    @Override
    public void setViewText(TextView v, String s) {
      super.setViewText(v, s);
    }
  }
