/*
 * Lays out rows as an optional header at position 0, then the data items, then an optional footer
 * at the last position. getItemCount and getItemViewType derive each row's kind from whether
 * headView and footerView are set. onCreateViewHolder wraps the stored header or footer view, or
 * inflates the subclass layout for data rows. onBindViewHolder skips header and footer rows and
 * passes each data item to bindData with its index shifted past the header.
 */
package com.norvera.videocall.ui.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private List<T> data;
    /**
     * Returned by getItemViewType and compared in onCreateViewHolder and onBindViewHolder to tell
     * header, footer and data rows apart.
     */
    private final int TYPE_HEAD = 100;
    private final int TYPE_FOOTER = 200;
    private final int TYPE_NORMAL = 300;
    protected OnItemClickListener<T> onItemClickListener;
    private View headView;
    private View footerView;

    public BaseRecyclerViewAdapter(List<T> data) {
        this.data = data;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEAD) {
            return new BaseViewHolder(headView);
        }else if(viewType == TYPE_FOOTER){
            return new BaseViewHolder(footerView);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position)==TYPE_HEAD) return;
        if (getItemViewType(position)==TYPE_FOOTER) return;
        // With a header set, layout position 3 maps to data index 2; without one the position is
        // used as is.
        int handledPosition=getRealPosition(holder);
        bindData(holder, data.get(handledPosition),handledPosition);
    }

    // Index into the data list, skipping the header row if one is set
    private int getRealPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        return  headView==null?position:position-1;
    }

    public void addHeadView(View headView){
        // A null argument is ignored, so passing null never removes an existing header.
        if(headView==null)return;
        this.headView = headView;
    }

    public void addFooterView(View footerView){
        if(footerView==null)return;
        this.footerView = footerView;
    }

    @Override
    public int getItemCount() {
        return getRealItemCount();
    }

    private int getRealItemCount() {
        // One row each for header and footer when set, plus the items: a header, a footer and 5
        // items give 7 rows, with the footer at position 6.
        return (headView==null?0:1)+(footerView==null?0:1)
                + (data==null?0:data.size());
    }

    @Override
    public int getItemViewType(int position) {
        if(isHeader(position)) return TYPE_HEAD;
        else if(isFooter(position)) return TYPE_FOOTER;
        return TYPE_NORMAL;
    }

    private boolean isHeader(int position) {
        if(headView==null) return false;
        return position == 0;
    }

    private boolean isFooter(int position) {
        if(footerView==null) return false;
        return position == getRealItemCount()-1;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    protected abstract void bindData(BaseViewHolder holder, T t,final int position);

    protected abstract int getItemLayoutId();

    public interface OnItemClickListener<T> {
        void onItemClick(View view,T data,final int position);
    }
}
