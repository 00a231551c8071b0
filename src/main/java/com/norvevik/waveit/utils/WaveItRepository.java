/*
 * Persists the app's templates, sounds and effects as Gson JSON strings, plus one boolean per
 * sensor, in a single private SharedPreferences file. Each store method opens an editor, writes
 * one key (or one key per sensor) and calls apply. apply updates the in-memory preferences at once
 * and writes to disk in the background. Each getter reads the same key back and deserializes it
 * with a TypeToken, so Gson rebuilds the element type inside the list. storeSounds first gives
 * every sound a display color from a five-color cycle and passes the list to the SoundEffects
 * singleton before saving, so sounds read back later carry those colors.
 */
package com.norvevik.waveit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvevik.waveit.R;
import com.norvevik.waveit.models.Effect;
import com.norvevik.waveit.models.Sensor;
import com.norvevik.waveit.models.Sound;
import com.norvevik.waveit.models.SoundEffects;
import com.norvevik.waveit.models.Template;

import java.util.ArrayList;

public class WaveItRepository {

    /**
     * Every method uses this one file, so sensor ids are stored as keys next to the three list
     * keys below.
     */
    private final SharedPreferences waveItRepo;
    private static final String WAVEIT_REPO = "user_repo";
    private static final String TEMPLATES = "templates";
    private static final String SOUNDS = "sounds";
    private static final String EFFECTS = "effects";
    private final Gson gson;

    public WaveItRepository(Context context) {
        this.waveItRepo = context.getSharedPreferences(WAVEIT_REPO, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    public void storeTemplateList(ArrayList<Template> templateArray) {
        SharedPreferences.Editor editor = waveItRepo.edit();
        String json = gson.toJson(templateArray);
        try {
            editor.putString(TEMPLATES, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    public ArrayList<Template> getTemplates() {
        // Stays null if the read or parse fails. With nothing stored, the "{}" default is a JSON
        // object rather than an array, so Gson throws, the catch runs and null is returned;
        // callers must handle that.
        ArrayList<Template> templateArray = null;
        try {
            String json = waveItRepo.getString(TEMPLATES, "{}");
            templateArray = gson.fromJson(json, new TypeToken<ArrayList<Template>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateArray;
    }

    public void storeSounds(ArrayList<Sound> list, Context context) {
        // colorIndex runs 0 to 4 independently of i and wraps after 4. For seven sounds the colors
        // go option0 through option4, then option0 and option1.
        int colorIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            Sound soundItem = list.get(i);
            int color = 0;
            // Cycle through the five sound option colors
            if (colorIndex > 4) {
                colorIndex = 0;
            }
            switch (colorIndex) {
                case 0:
                    color = context.getResources().getColor(R.color.soundOption0);
                    break;
                case 1:
                    color = context.getResources().getColor(R.color.soundOption1);
                    break;
                case 2:
                    color = context.getResources().getColor(R.color.soundOption2);
                    break;
                case 3:
                    color = context.getResources().getColor(R.color.soundOption3);
                    break;
                case 4:
                    color = context.getResources().getColor(R.color.soundOption4);
                    break;
            }
            colorIndex++;
            soundItem.setColor(color);
        }
        // Colors are set on the items before this call and before serializing, so both the
        // singleton and the saved JSON see them.
        SoundEffects.getInstance().downloadSounds(list);
        SharedPreferences.Editor editor = waveItRepo.edit();
        String json = gson.toJson(list);
        try {
            editor.putString(SOUNDS, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    public ArrayList<Sound> getSounds() {
        // Same null result as getTemplates when no sounds have been stored or parsing fails.
        ArrayList<Sound> soundsArray = null;
        try {
            String json = waveItRepo.getString(SOUNDS, "{}");
            soundsArray = gson.fromJson(json, new TypeToken<ArrayList<Sound>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return soundsArray;
    }


    public void storeEffects(ArrayList<Effect> effects) {
        SharedPreferences.Editor editor = waveItRepo.edit();
        String json = gson.toJson(effects);
        try {
            editor.putString(EFFECTS, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    public ArrayList<Effect> getEffects() {
        // Same null result as getTemplates when no effects have been stored or parsing fails.
        ArrayList<Effect> effectsArray = null;
        try {
            String json = waveItRepo.getString(EFFECTS, "{}");
            effectsArray = gson.fromJson(json, new TypeToken<ArrayList<Effect>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return effectsArray;
    }

    public void storeSensorsState(ArrayList<Sensor> sensors) {
        SharedPreferences.Editor editor = waveItRepo.edit();
        try {
            // Writes one boolean per sensor under its own id. If an exception stops the loop,
            // apply still runs and saves the entries put before it.
            for (Sensor sensor: sensors) {
                editor.putBoolean(sensor.getSensorId(), sensor.isHandled());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    public boolean getSensorState(String id) {
        boolean state = false;
        try {
            // Gives false for any id never stored. If the key holds a non-boolean, such as an id
            // equal to one of the list keys, getBoolean throws, and the catch also leaves false.
            state = waveItRepo.getBoolean(id, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

}
