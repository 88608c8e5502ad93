/*
 * Turns an HttpCookie into a flat JSON object, one primitive property per attribute. The key names
 * match the ones HttpCookieDeserializer looks up, so renaming a key here breaks reading back
 * cookies that were already persisted.
 */
package com.ixravio.ion.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.HttpCookie;

/**
 * Custom serialization of {@link HttpCookie} that writes all cookie
 * attributes, including the version. This works with
 * {@link HttpCookieDeserializer}.
 */
public class HttpCookieSerializer implements JsonSerializer<HttpCookie> {

    @Override
    public JsonElement serialize(HttpCookie src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject obj = new JsonObject();
        obj.addProperty("comment", src.getComment());
        obj.addProperty("commentURL", src.getCommentURL());
        // Discard and secure go out as JSON booleans, maxAge as a long and version as an int,
        // which is how the deserializer reads them back.
        obj.addProperty("discard", src.getDiscard());
        obj.addProperty("domain", src.getDomain());
        obj.addProperty("maxAge", src.getMaxAge());
        obj.addProperty("name", src.getName());
        obj.addProperty("path", src.getPath());
        obj.addProperty("portlist", src.getPortlist());
        obj.addProperty("secure", src.getSecure());
        obj.addProperty("value", src.getValue());
        obj.addProperty("version", src.getVersion());
        return obj;
    }
}
