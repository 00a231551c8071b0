/*
 * Error body of a service reply, with a numeric code, a description and a lookup from the code to
 * a UI string resource id.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.R;

/**
 * Model for the error returned by a service.
 */
public class RestError {

    @SerializedName("code")
    private int code;

    @SerializedName("description")
    private String errorDetails;

    public int getCode() {
        return code;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * 1001 gives the duplicate-name message; 1101 picks by parsing (0 create, 1 edit, any other
     * value create-date, so 1101 with 2 gives msg_error_create_date_restricted_area); every other
     * code gives the generic message.
     */
    public int getUIErrorMessage(int parsing) {
        switch (code) {
            case 1001:
                return R.string.msg_error_name_duplicated;
            case 1101:
                if (parsing == 0)
                    return R.string.msg_error_create_restricted_area;
                else if(parsing == 1)
                    return R.string.msg_error_edit_restricted_area;
                else
                    return R.string.msg_error_create_date_restricted_area;

        }
        return R.string.msg_generic_error;
    }
}
