package com.belsania.votify.fragment;

import com.belsania.votify.utils.APIWrapper;

/**
 * The trending screen's paged list, over the most active questions.
 */
public class MostActiveFragment extends TrendingFragment {

	@Override
	void requestPage(APIWrapper api, int page) {
		api.getMostActiveFeeds(page);
	}
}
