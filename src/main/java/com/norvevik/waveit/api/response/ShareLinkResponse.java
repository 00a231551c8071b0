/*
 * Holds a short link string from a share reply; null when absent.
 */
package com.norvevik.waveit.api.response;

public class ShareLinkResponse {

    private String shortLink;

    public String getShortLink() {
        return shortLink;
    }
}
