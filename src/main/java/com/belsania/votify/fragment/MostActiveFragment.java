package com.belsania.votify.fragment;

import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;

/**
 * The trending screen's paged list, over the most active questions.
 */
public class MostActiveFragment extends TrendingFragment {

	@Override
	void requestPage(APIWrapper api, int page) {
		api.getMostActiveFeeds(page);
	}

	/**
	 * A page of this list is handled as the trending screen handles its own.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		super.onApiDone(endPoint == APIEndpoint.API_GET_MOST_ACTIVE_FEEDS ? APIEndpoint.API_GET_TRENDING_FEEDS : endPoint, response);
	}
}
