/*
 * Holds one page-stay record; type defaults to USER_PAGE_STAY and every other field starts as an
 * empty string.
 */
package com.ixmenix.utils.stat.bean;

public class StatPage {
	public String type;
	public String session;
	public String from;
	public String page;
	public String access_time;
	public String leave_time;
	public String stay_elapse;
	public String switch_elapse;
	public String token;
	public String user_id;
	public StatPage(){
		session="";
		type="USER_PAGE_STAY";
		from="";
		page="";
		access_time="";
		leave_time="";
		stay_elapse="";
		switch_elapse="";
		token="";
		user_id="";
	}
}
