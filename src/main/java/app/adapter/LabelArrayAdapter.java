/*
 * Shows LabelItem labels in a dropdown widget. The closed view is white monospace text on a
 * coloured background, and the open list shows black serif text. Both views are built from each
 * item's getLabel.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelderio.helper.LabelItem;

import java.util.ArrayList;

public class LabelArrayAdapter extends ArrayAdapter<LabelItem> {

    /**
     * The same list is handed to the superclass, and the overrides below read it directly.
     */
    private ArrayList<LabelItem> items;
    private Context context;

    public LabelArrayAdapter(Context context, int textViewResourceId, ArrayList<LabelItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LabelItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call, and convertView is ignored.
        TextView label = new TextView(context);
        label.setTextColor(Color.BLACK);
        label.setTypeface(Typeface.SERIF);
        label.setText(items.get(position).getLabel());
        return label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.parseColor("#EE5521"));
        // The closed view uses a larger size than the dropdown rows, which keep the default size.
        label.setTextSize(16.0f);
        label.setTypeface(Typeface.MONOSPACE);
        label.setText(items.get(position).getLabel());
        return label;
    }
}
