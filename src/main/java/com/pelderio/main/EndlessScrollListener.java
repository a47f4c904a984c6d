package com.pelderio.main;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list scrolls near its end, one request at a time. Pages count from
 * startingPage. The first data arrival marks that page as loaded, so with the defaults the first
 * request is for page 2.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold = 8;
	// The current offset index of data you have loaded
	private int currentPage = 0;
	// The total number of items in the dataset after the last load
	private int previousTotalItemCount = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;
	// Sets the starting page index
	private int startingPage = 0;

	public EndlessScrollListener() {

	}

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	public EndlessScrollListener(int visibleThreshold, int startPage) {
		this.visibleThreshold = visibleThreshold;
		this.startingPage = startPage;
		this.currentPage = startPage;
	}

	// This happens many times a second during a scroll, so be wary of the code
	// you place here.
	// We are given a few useful parameters to help us work out if we need to
	// load some more data,
	// but first we check if we are waiting for the previous load to finish.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Here we test whether we have been reset due to a change in data in
		// which case we need to reset.
		if (totalItemCount < previousTotalItemCount) {
			// A shrinking count means the data was replaced, so paging starts over.
			this.currentPage = this.startingPage;
			this.previousTotalItemCount = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}

		// If it’s still waiting for a load then we check the new item count to
		// see if we have completed loading,
		// and if we have then we remember the new count and increment the page
		// number.
		if (loading && (totalItemCount > previousTotalItemCount)) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}

		// Close enough to the end of the list: request the next page.
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			// With threshold 8, 40 items and 10 visible, this is reached once the first visible
			// index is 22.
			int nextPage = currentPage + 1;

			onLoadMore(nextPage, totalItemCount);
			// Blocks further requests until the item count grows. A load that adds no items ends
			// paging.
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Defines the process for actually loading more data based on page
	public abstract void onLoadMore(int page, int totalItemsCount);

}
