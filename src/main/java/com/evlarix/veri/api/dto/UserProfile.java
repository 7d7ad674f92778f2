/*
 * Gson target for a user profile, with identity and contact fields, S3 credentials and three
 * boolean flags, each bound to a snake_case JSON key.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    /**
     * The JSON key is id but the field is userId, so match on the annotation rather than the field
     * name.
     */
    @SerializedName(value = "id")
    public long userId;

    @SerializedName(value = "name")
    public String name;

    @SerializedName(value = "phone")
    public String phone;

    @SerializedName(value = "s3_access_key")
    public String s3AccessKey;

    @SerializedName(value = "s3_secret_key")
    public String s3SecretKey;

    @SerializedName(value = "s3_session_token")
    public String s3SessionToken;

    @SerializedName(value = "notify_on_upload")
    public boolean notifyOnUpload;

    @SerializedName(value = "verified")
    public boolean verified;

    @SerializedName(value = "wifi_only")
    public boolean wifiOnly;

    @SerializedName(value = "email")
    public String email;

    @SerializedName(value = "tk_user_id")
    public String tkUserId;
}
