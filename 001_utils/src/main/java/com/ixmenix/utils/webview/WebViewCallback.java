/*
 * Receives the data field of the page's reply to a native request.
 */
package com.ixmenix.utils.webview;

import org.codehaus.jackson.JsonNode;

public interface WebViewCallback {
	public void exec(JsonNode data);
}
