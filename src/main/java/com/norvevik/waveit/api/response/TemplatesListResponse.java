/*
 * Holds the templates list reply; the getter returns null when the templates key is missing.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Template;

import java.util.ArrayList;

/**
 * Response object for the templates list request.
 */
public class TemplatesListResponse {

    @SerializedName("templates")
    private ArrayList<Template> templatesList;

    public ArrayList<Template> getTemplatesList() {
        return templatesList;
    }
}
