/*
 * A RecyclerView adapter that shows PointType rows, each with an image, a name, a type code and a
 * checkbox. The checkbox is ticked when the row's type code is in FavoriteList. Both lists are
 * held by reference and read at bind time, so changes to them show only after the adapter is
 * notified. Nothing in this adapter writes checkbox changes back to FavoriteList.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class TypePointDataAdapter extends RecyclerView.Adapter<TypePointDataAdapter.ViewHolder>
{

    private LayoutInflater inflater;
    private List<PointType> Types;
    /**
     * Package-visible, so other code can read or replace the list that onBindViewHolder checks.
     */
    List<String> FavoriteList;



    TypePointDataAdapter(Context context, List<PointType> Types, List<String> FavoriteList) {
        this.Types = Types;
        this.inflater = LayoutInflater.from(context);
        this.FavoriteList=FavoriteList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PointType Type = Types.get(position);

        holder.imageView.setImageResource(Type.getImage());
    holder.nameView.setText(Type.getName());
    holder.tw_type.setText(Type.getType());

    // indexOf compares with equals and scans the whole list on each bind.
    if (FavoriteList.indexOf(Type.getType())>-1){
    // Both branches set the state, because recycled holders would otherwise keep the check mark of
    // the row they showed before.
    holder.cb.setChecked(true);
    }
    else{
        holder.cb.setChecked(false);
    }
}
    @Override
    public int getItemCount() {
        return Types.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView imageView;
        final TextView nameView,tw_type;
        final CheckBox cb;

        ViewHolder(View view){
            super(view);
            imageView = view.findViewById(R.id.image);
            nameView =  view.findViewById(R.id.name);
            tw_type =  view.findViewById(R.id.tw_type);
            cb = view.findViewById(R.id.cb);
            // Only a starting state; onBindViewHolder sets the real state for each row.
            cb.setChecked(false);
        }
    }
}
