/*
 * Holds a REST reply whose status and content carry the result. PushAsyncTask treats status -1 as
 * failure, and this constructor leaves verified false.
 */
package com.pelvabex.herd.rest;

public class ApiResponse {

    public String debug;

    public long status;
    public String content;
    public boolean verified;

    public ApiResponse(long status, String content) {
        this.status = status;
        this.content = content;
        this.verified = false;
    }

    public long getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public boolean isVerified() {
        return verified;
    }
}
