/*
 * Supplies navigation drawer rows to a list view from three parallel arrays: the row at position i
 * shows titles[i], subtitles[i] and the drawable resource icons[i]. The row count comes from
 * titles alone, so subtitles and icons must hold at least as many entries or getView throws
 * ArrayIndexOutOfBoundsException.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.main.R;

public class DrawerAdapter extends BaseAdapter {
	Context context;
	int[] icons;
	String[] titles, subtitles;
	LayoutInflater inflater;
	
	public DrawerAdapter(Context context, String[] titles, String[] subtitles, int[] icons) {
		this.context = context;
		this.titles = titles;
		this.subtitles = subtitles;
		this.icons = icons;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh drawer_list_item and assigns it to convertView, so a
		// recycled row passed in is replaced rather than reused.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		title.setText(titles[position]);
		subtitle.setText(subtitles[position]);
		icon.setImageResource(icons[position]);		
		
		return convertView;
	}
	
	
	
}
