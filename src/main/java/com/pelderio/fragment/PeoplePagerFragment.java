/*
 * Shows the People section as swipeable tabs. Each created view inflates a layout holding a
 * ViewPager and gives it a PeopleTabsAdapter on the child fragment manager, so the tab fragments
 * are nested in this fragment and go away with it.
 */
package com.pelderio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.PeopleTabsAdapter;

import com.pelderio.main.R;

public class PeoplePagerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.viewpager_main, container, false);

        ViewPager vpPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // Each new view gets a fresh pager and a new PeopleTabsAdapter; none is kept between
        // views.
        vpPager.setAdapter(new PeopleTabsAdapter(getChildFragmentManager()));


        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
