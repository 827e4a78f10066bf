/*
 * Shows a list of words in a grid adapter: each cell inflates one layout and sets its text view to
 * the word at that position, reusing a recycled cell when the grid offers one. The adapter keeps
 * the caller's list itself, so its count and cells follow that list's current contents.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvalor.playablo.R;

import java.util.ArrayList;

/** The mispronounced words, one per grid cell; the screens speak a word when its cell is tapped. */
public class AdapterMispronouncedWords extends BaseAdapter {

    private final ArrayList<String> words;
    private final Context context;

    public AdapterMispronouncedWords(ArrayList<String> words, Context context) {
        this.words = words;
        this.context = context;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Same word as getItem, but typed as a String so callers need no cast.
     */
    public String getText(int position) {
        return words.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_item_mispronounced_word, parent, false);
        }
        TextView tvWord = convertView.findViewById(R.id.tvWord);
        tvWord.setText(words.get(position));
        return convertView;
    }
}
