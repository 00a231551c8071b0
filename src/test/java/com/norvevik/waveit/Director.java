/*
 * Sends JSON requests to the test server's API with HttpURLConnection and parses each reply as a
 * JSON object. createShow posts a show built from short command strings, and the server replies
 * with an object that carries show_id and admin_token. action and delete take that object back and
 * send its token. listed looks a show up by name, the way the app's user would see it.
 */
package com.norvevik.waveit;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvevik.waveit.utils.UserRepository;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The director's phone in tests: creates, starts and deletes shows on the stand-in server over HTTP. */
public final class Director {

    private Director() {
    }

    public static JsonObject call(String method, String path, String json) throws Exception {
        // The path is appended to the waveit.api.url property as it is, so that base must end with
        // a slash; "shows/myShow" has none.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("waveit.api.url") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        // Only a non-null body turns on output, so GET calls pass null and send nothing.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies of 400 and above are read from the error stream, so an error body is parsed and
        // returned too instead of throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\A" delimiter makes the whole stream a single token. An empty body leaves next with
        // nothing to return, and it throws.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(scanner.next()).getAsJsonObject();
        }
    }

    /** Creates a show in the app's ShowRequest shape; commands are "Effect:COLOR:seconds". Gives show_id and admin_token. */
    public static JsonObject createShow(String uuid, String name, String type, double latitude, double longitude,
                                        String... commands) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String command : commands) {
            // For "Solid:FF0000:3" the parts are type Solid, color FF0000 and duration 3. The
            // duration goes in unquoted as a JSON number. No part may hold a colon or a quote,
            // since nothing is escaped.
            String[] part = command.split(":");
            // The comma goes before every item except the first, which is written while the
            // builder is still empty.
            list.append(list.length() == 0 ? "" : ",").append("{\"type\":\"").append(part[0]).append("\",\"color\":\"")
                    .append(part[1]).append("\",\"duration\":").append(part[2]).append(",\"sound_name\":\"\"}");
        }
        return call("POST", "shows/myShow", "{\"uuid\":\"" + uuid + "\",\"admin_token\":\"\",\"latitude\":" + latitude
                + ",\"longitude\":" + longitude + ",\"repeat_effects\":1,\"show\":{\"name\":\"" + name
                + "\",\"show_type\":\"" + type + "\",\"repeat_effects\":1,\"director_commands\":[" + list + "]}}");
    }

    public static JsonObject action(JsonObject show, String action) throws Exception {
        return call("POST", "shows/" + show.get("show_id").getAsString() + "/" + action,
                "{\"admin_token\":\"" + show.get("admin_token").getAsString() + "\"}");
    }

    /** The named show as the server lists it for the app's user near the last fix. */
    public static JsonObject listed(String name) throws Exception {
        UserRepository user = new UserRepository(RuntimeEnvironment.getApplication());
        // A fix must already exist, as giveLocation provides, because its coordinates go into the
        // query.
        Location here = user.getLastKnownLocation();
        for (JsonElement show : call("GET", "shows/?uuid=" + user.getUserUUID() + "&latitude=" + here.getLatitude()
                + "&longitude=" + here.getLongitude(), null).getAsJsonArray("shows")) {
            if (name.equals(show.getAsJsonObject().get("name").getAsString())) {
                return show.getAsJsonObject();
            }
        }
        // Failing with AssertionError instead of returning null makes a missing show fail the test
        // right here.
        throw new AssertionError(name + " not listed");
    }

    public static JsonObject delete(JsonObject show) throws Exception {
        return call("DELETE", "shows/myShow", "{\"show_id\":\"" + show.get("show_id").getAsString()
                + "\",\"admin_token\":\"" + show.get("admin_token").getAsString() + "\"}");
    }
}
