/*
 * Wraps a list of director commands as the body of a preview request under the director_commands
 * key.
 */
package com.norvevik.waveit.api.request;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.DirectorCommand;

import java.util.ArrayList;

public class PreviewRequest {

    @SerializedName("director_commands")
    private ArrayList<DirectorCommand> directorCommands;

    private PreviewRequest() {
    }

    /**
     * Keeps the caller's list reference, so edits made to that list before the request is
     * serialized appear in it.
     */
    public static PreviewRequest create(ArrayList<DirectorCommand> directorCommands) {
        PreviewRequest previewRequest = new PreviewRequest();
        previewRequest.directorCommands = directorCommands;
        return previewRequest;
    }
}
