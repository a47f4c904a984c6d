/*
 * Hosts a ViewPager whose pages come from a FeedTabsAdapter built on this fragment's child
 * fragment manager, so the tab fragments are managed as children of this fragment.
 */
package com.pelderio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.FeedTabsAdapter;

import com.pelderio.main.R;

public class MainPagerFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.viewpager_main, container, false);
        ViewPager homePager = (ViewPager) view.findViewById(R.id.viewPager);
        homePager.setAdapter(new FeedTabsAdapter(this.getChildFragmentManager()));
        return view;
    }
    @Override
    public void onStop() {
        super.onStop();
    }
}
