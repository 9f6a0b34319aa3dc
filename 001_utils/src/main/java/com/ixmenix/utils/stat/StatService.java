/*
 * Runs a background thread that drains the statistics queue. add stores a string and wakes the
 * thread once more than five rows exist, and the thread fetches a batch, sends it through
 * IStatUpload and deletes it on success. start launches the thread once, and terminate stops the
 * loop and closes the database.
 */
package com.ixmenix.utils.stat;

import android.content.Context;

import com.ixmenix.utils.LogUtils;

import java.net.URLEncoder;
import java.util.List;

public class StatService {
	
	private static final int ON_TIME_UPLOAD_COUNT=5;
	
	private Context context;
	private String statDeviceStr;
	private DbStatService dbService;
	private volatile boolean isWait=true;
	private volatile boolean isTerminate=false;
	private Thread thread;
	private IStatUpload iStatUpload;
	
	public StatService(Context _context, String _statDeviceStr, IStatUpload _iStatUpload){
		context=_context;
		statDeviceStr=_statDeviceStr;
		iStatUpload=_iStatUpload;
		dbService=new DbStatService(context);
		thread=new Thread(new MyRunnable());
	}
	
	private class MyRunnable implements Runnable {
		public void run() {
			while(!isTerminate){
				try {
					List<String> list=dbService.get(ON_TIME_UPLOAD_COUNT);
					if(list!=null&&list.size()>0){
						StringBuffer content=new StringBuffer("");
						for(int i=0;i<list.size();i++){
							content.append(list.get(i)).append(";");
						}
						// Entries are joined with ';' and both values are URL-encoded as UTF-8
						// into a form string of the shape content=...&device=....
						String data="content="+URLEncoder.encode(content.toString(),"UTF-8")
								+"&device="+URLEncoder.encode(statDeviceStr,"UTF-8");
						if(iStatUpload.upload(data)){
							dbService.delete();
							Thread.sleep(1000);
						} else {
							sleepWait();
						}
					} else {
						sleepWait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void start(){
		thread.start();
	}
	
	public void terminate(){
		isTerminate=true;
		dbService.close();
	}
	
	public void exec(){
		isWait=false;
	}
	
	public void add(String content){
		dbService.insert(content);
		long count=dbService.count();
		LogUtils.d("StatService->count="+count);
		if(count>ON_TIME_UPLOAD_COUNT){
			exec();
		}
	}
	
	/**
	 * Sleeps up to 30 seconds in one-second steps; exec or terminate clearing the wait ends it
	 * within about a second.
	 */
	private void sleepWait(){
		try {
			isWait=true;
			for(int i=0;i<30;i++){
				if(isWait&&!isTerminate){
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
