/*
 * Callbacks an API request uses to report opening, an error, a 401, or its response.
 */
package com.belsania.votify.delegate;

import com.belsania.votify.utils.APIEndpoint;

public interface APIWrapperDelegate {
	void onApiOpen(APIEndpoint endPoint);
	void onApiError(APIEndpoint endPoint, String error);
	void onApiDone(APIEndpoint endPoint, String response);
	void onApi401Error(APIEndpoint endPoint);
}
