package com.ixravio.ion.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * This Deserializer takes a boolean in JSON format that the server may return as 0/1 (or a numerical string)
 * or true/false.
 *
 */
public class MultiFormatBooleanDeserializer implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        try {
            // Numbers and numeric strings land here. Any positive value is true, so 2 is true
            // while 0 and -1 are false.
            int asInt = json.getAsInt();
            return asInt > 0;
        } catch (ClassCastException  | NumberFormatException e) {
            // Not readable as an int: compare the raw JSON text against "1" and "0"
            try {
                String value = json.toString();
                if (value.equals("1")) {
                    return true;
                } else if (value.equals("0")) {
                    return false;
                }

            } catch (ClassCastException ignored) {
            }
        }

        // Anything not read as a number or as "1"/"0" goes to Gson's own boolean conversion, e.g.
        // true/false.
        return json.getAsBoolean();
    }
}
