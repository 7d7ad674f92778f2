/*
 * Holds one account's profile, storage credentials and preference flags as public fields that Gson
 * maps to and from JSON under the key named in each annotation.
 */
package com.evlarix.veri.account;

import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object POD for deserializing and serializing account data
 */

public class AccountData {
    @SerializedName("name")
    public String name;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    @SerializedName("accessToken")
    public String accessToken;

    @SerializedName("s3_access_key")
    public String s3AccessKey;

    @SerializedName("s3_secret_key")
    public String s3SecretKey;

    @SerializedName("s3_session_token")
    public String s3SessionToken;

    @SerializedName("id")
    public long id;

    @SerializedName("tk_user_id")
    public String tkUserId;

    @SerializedName("notify_on_upload")
    public boolean notifyOnUpload;

    /**
     * With a no-argument constructor, Gson leaves this default and wifiOnly's in place when the
     * JSON lacks the key.
     */
    @SerializedName("verified")
    public boolean verified = true;

    @SerializedName("wifi_only")
    public boolean wifiOnly = false;
}
