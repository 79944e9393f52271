/*
 * Holds one row view for the list adapter and caches child views looked up by id in a SparseArray
 * owned by the holder.
 */
package com.norvera.videocall.ui.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder{

    private SparseArray<View> views;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray<>();
    }

    // Looks up a child view once and caches it by id
    public <T extends View> T getView(int id){
        View view = views.get(id);
        // A stored null counts as a miss, so an id absent from the row is searched again on each
        // call.
        if(view == null){
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public View getItemView(){return itemView;}

    public Context getContext() {return itemView.getContext();}
}
