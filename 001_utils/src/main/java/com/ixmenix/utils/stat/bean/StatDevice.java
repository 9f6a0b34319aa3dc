/*
 * Holds device and app fields for statistics; every field starts empty except from, which defaults
 * to android.
 */
package com.ixmenix.utils.stat.bean;

public class StatDevice {
	public String app_vercode;
	public String app_vername;
	public String os_vername;
	public String channel;
	public String device_id;
	public String from;
	public String model;
	public String ppi;
	public String source;
	public StatDevice(){
		app_vercode="";
		app_vername="";
		os_vername="";
		channel="";
		device_id="";
		from="android";
		model="";
		ppi="";
		source="";
	}
}
