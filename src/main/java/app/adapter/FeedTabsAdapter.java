/*
 * Feeds five feed tabs to a pager, creating a fragment for each position and pairing it with a
 * title from a parallel array.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelderio.fragment.CommentedShootsFragment;
import com.pelderio.fragment.DeleteShootFragment;
import com.pelderio.fragment.FavoriteShootFragment;
import com.pelderio.fragment.ShootHomeFragment;
import com.pelderio.fragment.ShootsFragment;

public class FeedTabsAdapter extends FragmentPagerAdapter {

	/**
	 * The order must match the cases in getItem, so that each title labels the right fragment.
	 */
	private String[] titles = { "Public", "Following", "Favourites", "Sent",
			"Commented By You" };

	public FeedTabsAdapter(FragmentManager f) {
		super(f);

	}

	@Override
	public Fragment getItem(int position) {

		// FragmentPagerAdapter calls this only when it has no fragment stored for the position
		// yet.
		switch (position) {
		case 0:
			return new ShootHomeFragment();
		case 1:
			return new ShootsFragment();

		case 2:
			return new FavoriteShootFragment ();
		case 3:
			return new DeleteShootFragment();

		case 4:
			return new CommentedShootsFragment();
		default:
			// Positions outside 0–4 yield no fragment.
			return null;
		}

	}

	@Override
	public int getCount() {

		// Fixed at 5, which is the length of titles. getPageTitle relies on this to stay in
		// bounds.
		return 5;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
