/*
 * Sends one encoded batch; returning true lets the queued rows be deleted.
 */
package com.ixmenix.utils.stat;

public interface IStatUpload {
	public boolean upload(String pram);
}
