/*
 * Binds categories to rows of the given layout through ArrayAdapter, which writes each item's
 * toString into the row's text view.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelderio.helper.Category;

import java.util.ArrayList;

/** Rows of categories for a multiple-choice list; each row shows the category's name. */
public class CategoryAdapter extends ArrayAdapter<Category> {

	public CategoryAdapter(Context context, int layoutId, ArrayList<Category> categories) {
		super(context, layoutId, categories);
	}
}
