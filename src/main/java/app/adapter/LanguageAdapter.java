/*
 * Shows languages in a RecyclerView, highlights the user's current language and tracks the row the
 * user taps. The constructor reads the current code from the session's lang_choice entry. Each
 * bind compares the row's code with it and draws white text on gray for a match, gray on white
 * otherwise. A tap shows the row's flag image and stores its adapter position in selectedPosition,
 * which getSelectedItem turns back into a Language.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelderio.helper.Language;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
	private ArrayList<Language> languages;
	private Context context;
	SessionManager prefs;
	String currentLanguage, langCode;
	
	/**
	 * -1 means no row has been tapped yet, and getSelectedItem then returns null.
	 */
	int selectedPosition = -1;

	
	public LanguageAdapter(Context context, ArrayList<Language> languages) {
		
		
		this.context = context;
		this.languages = languages;
		this.prefs = new SessionManager(context.getApplicationContext());
		prefs.checkLogin();
		currentLanguage = prefs.getUserDetails().get("lang_choice");
		Log.i("currentCode", currentLanguage);
				
		
		
	}

	// number of items
	@Override
	public int getItemCount() {
		return languages.size();
	}

	public Language getSelectedItem() {

	  if (selectedPosition != -1) {
	    return languages.get(selectedPosition);
	  }

	  return null;
	}


	// binds a row to its language
	@Override
	public void onBindViewHolder(LanguageViewHolder holder, int position) {
		Language language = languages.get(position);
		holder.bind(language);

		
	}

	// creates a row
	@Override
	public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.lang_list_item, parent, false);
		return new LanguageViewHolder(view);
	}

	class LanguageViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView codeView;
		private ImageView flagView;

		LanguageViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.textViewName);
			codeView = (TextView) itemView.findViewById(R.id.textViewCode);
			flagView = (ImageView) itemView.findViewById(R.id.imageView);
		}

		void bind(Language language) {
			nameView.setText(language.getName());
			codeView.setText(language.getCode());
			
			// langCode is an adapter field, so it holds only the code of the row bound last; the
			// comparison below uses it straight away.
			langCode = codeView.getText().toString();
			
			Log.d("l_code", langCode);
			
			// itemView is the row's view
			if (langCode.equals(currentLanguage)) {
				
				nameView.setTextColor(Color.WHITE);
				itemView.setBackgroundColor(Color.GRAY);
				
		    } else {
		    	
		    	nameView.setTextColor(Color.GRAY);
				itemView.setBackgroundColor(Color.WHITE);
		    }

			
			// Only the row whose current adapter position equals selectedPosition shows its flag,
			// so rebinding a recycled row clears a stale flag.
			if (selectedPosition == -1 || selectedPosition != this.getAdapterPosition()) {

			    flagView.setVisibility(View.GONE);

			  } else {

			    flagView.setVisibility(View.VISIBLE);

			  }

			  itemView.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View view) {

			     flagView.setVisibility(View.VISIBLE);

			     // Tapping row 5 while row 2 is selected asks for row 2 to be rebound and then
			     // stores 5. The rebind runs after this handler returns, so row 2 sees 5 and hides
			     // its flag.
			     if (LanguageAdapter.this.selectedPosition != LanguageViewHolder.this.getAdapterPosition()) {
			          LanguageAdapter.this.notifyItemChanged(LanguageAdapter.this.selectedPosition);
			          LanguageAdapter.this.selectedPosition = LanguageViewHolder.this.getAdapterPosition();
			    }

			   }
			  });
			 }
		}

	public void setLanguages(ArrayList<Language> languages) {
		
		// The list is kept by reference, not copied.
		this.languages = languages;
		// selectedPosition is kept, so after the swap it points at the same index in the new list.
		notifyDataSetChanged();
	}
}
