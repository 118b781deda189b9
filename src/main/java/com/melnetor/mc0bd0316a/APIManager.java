package com.melnetor.mc0bd0316a;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the station's data documents, such as "NowPlaying" and "History".
 */
public class APIManager {

    /**
     * Returns the named document from the station data URL, or null on any network or parse
     * failure.
     */
    public static JSONObject getDataFromServer(String name) {
        try (InputStream input = new URL(ConfigSingleton.getInstance().getDataUrl() + name).openStream()) {
            return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
