/*
 * Gathers the four lists the app loads from the server (templates, sensors, effect types and
 * sounds) into one object so they can be handed on together. The constructor pulls each list out
 * of its response once and stores the reference, so every response passed in must be non-null.
 */
package com.norvevik.waveit.models;

import com.norvevik.waveit.api.response.CommandTypesListResponse;
import com.norvevik.waveit.api.response.SensorsListResponse;
import com.norvevik.waveit.api.response.SoundsGetResponse;
import com.norvevik.waveit.api.response.TemplatesListResponse;

import java.util.ArrayList;

public class ListsMergedResponse {
    private ArrayList<Template> templates;

    private ArrayList<Sensor> sensors;

    /**
     * Holds the Effect list taken from the command types response.
     */
    private ArrayList<Effect> commands;

    private ArrayList<Sound> sounds;

    public ListsMergedResponse(TemplatesListResponse templatesListResponse,
                               SensorsListResponse sensorsListResponse,
                               CommandTypesListResponse commandTypesListResponse,
                               SoundsGetResponse soundsListResponse) {
        this.templates = templatesListResponse.getTemplatesList();

        this.sensors = sensorsListResponse.getSensors();

        this.commands = commandTypesListResponse.getEffects();

        this.sounds = soundsListResponse.getSoundsList();
    }

    public ArrayList<Template> getTemplates() {
        return templates;
    }

    public ArrayList<Sensor> getSensors() {
        return sensors;
    }

    public ArrayList<Effect> getCommands() {
        return commands;
    }

    public ArrayList<Sound> getSounds() {
        return sounds;
    }
}
