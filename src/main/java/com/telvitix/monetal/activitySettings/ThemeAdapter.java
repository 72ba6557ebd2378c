/*
 * Shows each Theme's enum name, with spaces added between words, as one spinner row, and uses the
 * position as the item id.
 */
package com.telvitix.monetal.activitySettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Theme;

import java.util.ArrayList;

/**
 * Theme spinner items, in the order of the list given (Theme.getThemeItemsForAdapter). A name
 * such as DesertSunset shows as "Desert Sunset".
 */
public class ThemeAdapter extends BaseAdapter {

    ArrayList<Theme> themes;

    public ThemeAdapter(ArrayList<Theme> themes) {
        // The list is stored, not copied, so later changes to it appear in the rows built
        // afterwards.
        this.themes = themes;
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public Object getItem(int position) {
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, and spinner_item is inflated only otherwise.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent, false);
        TextView textView = view.findViewById(android.R.id.text1);
        // The lookarounds insert a space only between a lowercase letter and the uppercase letter
        // after it, so a single word stays unchanged and a run of capitals is not split.
        textView.setText(themes.get(position).name().replaceAll("(?<=[a-z])(?=[A-Z])", " "));
        return view;
    }
}
