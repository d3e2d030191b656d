/*
 * Shows each Language's name in a cell inflated from item_language and forwards taps to the
 * OnLanguageClickListener given through setOnLanguageClickListener. The callback receives the
 * tapped position together with the whole list, so the receiver looks up the chosen language
 * itself.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.model.Language;

import java.util.List;

/**
 * One cell per language name in the language dialog; a tap reports its position.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    Activity activity;
    List<Language> languages;
    private OnLanguageClickListener listener;

    public LanguageAdapter(Activity activity, List<Language> languages) {
        this.activity = activity;
        this.languages = languages;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_language, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, final int position) {
        // Concatenating with "" turns a null language name into the text "null".
        holder.languageName.setText("" + languages.get(position).getLanguageName());
        // The listener field is read at tap time, so it has to be set before the user taps, though
        // it may be set after binding; the position passed is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> listener.onClick(position, languages));
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnLanguageClickListener(OnLanguageClickListener listener) {
        this.listener = listener;
    }

    public interface OnLanguageClickListener {
        void onClick(int position, List<Language> languages);
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final TextView languageName;

        public LanguageViewHolder(View view) {
            super(view);
            languageName = view.findViewById(R.id.language_name);
        }
    }
}
