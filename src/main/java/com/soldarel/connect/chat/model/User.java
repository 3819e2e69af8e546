/*
 * A plain serializable record of twelve String fields, each with a matching get and set pair and
 * no checks or conversions. The implicit no-argument constructor and these accessors are what
 * Firebase's class mapping reads and writes. Serializable lets a User travel inside an Intent or
 * Bundle.
 */
package com.soldarel.connect.chat.model;

import java.io.Serializable;

/**
 * A chat contact as stored under Firebase "users" (a doctor, or a family member registered for chat). uid is the
 * node key, id the clinic's id of the person.
 */
public class User implements Serializable {

    /**
     * Every field starts as null and stays so until its setter runs, so callers such as
     * ChatActivity fall back when userName is missing.
     */
    private String id;
    private String uid;
    private String userName;
    private String email;
    private String phone;
    private String imagePath;
    private String role;
    private String status;
    private String appVer;
    private String platform;
    private String api;
    private String dateTime;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getUid() { return uid; }

    public void setUid(String uid) { this.uid = uid; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    /**
     * This getter supplies the path that ProfilePhotoActivity hands to Glide.
     */
    public String getImagePath() { return imagePath; }

    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public String getRole() { return role; }

    public void setRole(String role) { this.role = role; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public String getAppVer() { return appVer; }

    public void setAppVer(String appVer) { this.appVer = appVer; }

    public String getPlatform() { return platform; }

    public void setPlatform(String platform) { this.platform = platform; }

    public String getApi() { return api; }

    public void setApi(String api) { this.api = api; }

    public String getDateTime() { return dateTime; }

    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
}
