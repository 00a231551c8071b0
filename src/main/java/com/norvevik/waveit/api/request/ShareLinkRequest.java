/*
 * Body for a short-link request, sent as a single longDynamicLink field.
 */
package com.norvevik.waveit.api.request;

public class ShareLinkRequest {

    private String longDynamicLink;

    public ShareLinkRequest(String longDynamicLink) {
        this.longDynamicLink = longDynamicLink;
    }
}
