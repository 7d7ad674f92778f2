package com.evlarix.veri.push;

import com.google.b.a.c_2;

/**
 * Filled from push JSON in handlePushPayload; assetId 0 is treated as no asset.
 */
public class PushPayload {
	@c_2(a = "asset_id")
	public long assetId;
	@c_2(a = "event_id")
	public long eventId;
	@c_2(a = "type")
	public int type;
	@c_2(a = "alert")
	public String alert;
	@c_2(a = "s3_path")
	public String s3Path;
}
