/*
 * Checks under Robolectric that StatService sends stored records in batches and keeps them when an
 * upload fails. It also checks that its database store returns, deletes and counts the oldest
 * rows.
 */
package com.ixmenix.utils.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {

	private final Context context=RuntimeEnvironment.getApplication();
	private final BlockingQueue<String> uploads=new LinkedBlockingQueue<String>();

	/**
	 * The upload records each request body in uploads and returns the given answer. Six records
	 * r1..r6 are queued before start, so the first batch can hold only the oldest five.
	 */
	private StatService startWithSixRecords(final boolean answer){
		StatService service=new StatService(context, "{\"model\":\"x y\"}", new IStatUpload() {
			public boolean upload(String pram) {
				uploads.add(pram);
				return answer;
			}
		});
		for(int i=1;i<=6;i++){
			service.add("r"+i);
		}
		service.start();
		return service;
	}

	@Test
	public void uploadsTheOldestFiveAndDeletesThem() throws Exception {
		StatService service=startWithSixRecords(true);
		String data=uploads.poll(10, TimeUnit.SECONDS);
		assertEquals("content="+URLEncoder.encode("r1;r2;r3;r4;r5;", "UTF-8")
				+"&device="+URLEncoder.encode("{\"model\":\"x y\"}", "UTF-8"), data);
		// After a successful first upload the remaining r6 goes out alone, so the expected second
		// body is the first with the encoded five-record content replaced by r6 and an encoded
		// semicolon.
		assertEquals(data.replace("r1%3Br2%3Br3%3Br4%3Br5%3B", "r6%3B"), uploads.poll(10, TimeUnit.SECONDS));
		service.terminate();
	}

	@Test
	public void keepsTheRecordsWhenTheUploadFails() throws Exception {
		StatService service=startWithSixRecords(false);
		assertNotNull(uploads.poll(10, TimeUnit.SECONDS));
		// Gives the upload thread time to act on the false answer before the store is read; all
		// six rows must still be there.
		Thread.sleep(300);
		DbStatService store=new DbStatService(context);
		assertEquals(6, store.count());
		store.close();
		service.terminate();
	}

	@Test
	public void getMarksAsManyRowsAsAsked(){
		DbStatService store=new DbStatService(context);
		for(int i=1;i<=8;i++){
			store.insert("r"+i);
		}
		// get(3) returns the three oldest rows in insert order, and delete then removes just
		// those, leaving 8 - 3 = 5.
		assertEquals(Arrays.asList("r1", "r2", "r3"), store.get(3));
		store.delete();
		assertEquals(5, store.count());
		store.close();
		// Fails if the close guard reported any resource that was dropped without being closed.
		assertTrue(ShadowCloseGuard.getErrors().toString(), ShadowCloseGuard.getErrors().isEmpty());
	}
}
