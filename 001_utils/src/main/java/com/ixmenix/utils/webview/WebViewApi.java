/*
 * Handles a page message that has no responseId and returns its reply string.
 */
package com.ixmenix.utils.webview;

import org.codehaus.jackson.JsonNode;

public interface WebViewApi {
	public String exec(WVAObject wvaObj, JsonNode data);
}
