/*
 * Holds the list of sample phones from a preview reply, read from the sample_phones key; null when
 * absent.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.SamplePhone;

import java.util.ArrayList;

public class PreviewResponse {
    @SerializedName("sample_phones")
    private ArrayList<SamplePhone> samplePhonesList;

    public ArrayList<SamplePhone> getSamplePhonesList() {
        return samplePhonesList;
    }
}
