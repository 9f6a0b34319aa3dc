/*
 * Routing header of a bridge message; fields start as empty strings so emptiness checks work
 * before they are set.
 */
package com.ixmenix.utils.webview;

public class WVAObject {
	public String type;
	public String responseId;
	public String callbackId;
	public WVAObject(){
		type="";
		responseId="";
		callbackId="";
	}
}
