/*
 * Feeds two people tabs to a pager, creating a fragment for each position and pairing it with a
 * title from a parallel array.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelderio.fragment.MostFollowedFragment;
import com.pelderio.fragment.PeopleFragment;

public class PeopleTabsAdapter extends FragmentPagerAdapter{

    /**
     * The order must match the cases in getItem.
     */
    private String[] titles={ "Newly Joined","Most Followed"};

    public PeopleTabsAdapter(FragmentManager f) {
        super(f);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new PeopleFragment();
            case 1:
                return new MostFollowedFragment();
            default:
                // Any other position falls through to a null fragment.
                break;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Fixed at 2, which is the length of titles, so getPageTitle stays in bounds.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
