/*
 * Shows each CategoryItem's name on a Material chip inflated from item_category_chip. Taps go to
 * the OnItemClickListener set through setOnItemClickListener, together with the tapped position
 * and the whole list.
 */
package com.pelvidor.clipsforbgmi.core.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.api.model.CategoryItem;

import java.util.List;

/**
 * The MV maker categories as chips; a tap reports its position and the list.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ChipViewHolder> {

    Activity activity;
    List<CategoryItem> categories;
    private OnItemClickListener listener;

    public CategoryAdapter(Activity activity, List<CategoryItem> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_category_chip, parent, false);
        return new ChipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, final int position) {
        // Concatenating with "" turns a null category into the text "null".
        holder.chip.setText("" + categories.get(position).getCategory());
        // The listener is read when the chip is tapped, so it must be set by then; the position
        // passed is fixed at bind time.
        holder.chip.setOnClickListener(v -> listener.onItemClick(position, categories));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Holds one listener; calling this again replaces the earlier one.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, List<CategoryItem> categories);
    }

    public class ChipViewHolder extends RecyclerView.ViewHolder {
        private final Chip chip;

        public ChipViewHolder(View view) {
            super(view);
            chip = view.findViewById(R.id.chip);
        }
    }
}
