/*
 * Fields of a push message's JSON, mapped by Gson from the snake_case keys named in each
 * annotation.
 */
package com.evlarix.veri.push;

import com.google.gson.annotations.SerializedName;

public class PushPayload {
	@SerializedName("asset_id")
	public long assetId;
	@SerializedName("event_id")
	public long eventId;
	@SerializedName("type")
	public int type;
	@SerializedName("alert")
	public String alert;
	@SerializedName("s3_path")
	public String s3Path;
}
