package com.ixravio.ion.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.HttpCookie;

/**
 * Custom deserialization of {@link HttpCookie} that restores all cookie
 * attributes, including the version. This works with
 * {@link HttpCookieSerializer}.
 */
public class HttpCookieDeserializer implements JsonDeserializer<HttpCookie> {

    @Override
    public HttpCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsJsonObject throws IllegalStateException if the element is not a JSON object, so
        // each stored cookie must be an object.
        final JsonObject object = json.getAsJsonObject();

        final String comment = getStringOrNull(object, "comment");

        final String commentURL = getStringOrNull(object, "commentURL");

        final Boolean discard = getBooleanOrNull(object, "discard");

        final String domain = getStringOrNull(object, "domain");

        final String name = getStringOrNull(object, "name");

        final String path = getStringOrNull(object, "path");

        final Boolean secure = getBooleanOrNull(object, "secure");

        final Long maxAge = getLongOrNull(object, "maxAge");

        final String portlist = getStringOrNull(object, "portlist");

        final String value = getStringOrNull(object, "value");

        final Integer version = getIntegerOrNull(object, "version");

        // A missing "name" gives a null name, which the HttpCookie constructor rejects. An invalid
        // or reserved name throws IllegalArgumentException. A null value is allowed.
        final HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        // The primitive attributes are applied only when present, so a missing one keeps the
        // HttpCookie default (for example, maxAge stays -1).
        if (secure != null) {
            cookie.setSecure(secure);
        }
        cookie.setComment(comment);
        cookie.setCommentURL(commentURL);
        if (discard != null) {
            cookie.setDiscard(discard);
        }
        if (maxAge != null) {
            cookie.setMaxAge(maxAge);
        }
        cookie.setPortlist(portlist);
        if (version != null) {
            cookie.setVersion(version);
        }

        return cookie;
    }

    /**
     * Returns the string contained by the value for {@code propertyName} on the
     * supplied {@code JsonObject}. If there is no value for the supplied
     * property, {@code null} is returned.
     *
     * @param object the JsonObject to read from
     * @param propertyName the property name in question
     * @return the string contained by the value for {@code propertyName} or
     * {@code null} if there is no value
     */
    private static String getStringOrNull(JsonObject object, String propertyName) {
        // An explicit JSON null arrives as JsonNull rather than null, and getAsString then throws.
        // This works because the Gson instance used for storage drops null members on write, so
        // they are absent here.
        final JsonElement element = object.get(propertyName);
        return (element == null) ? null : element.getAsString();
    }

    /**
     * Returns a boolean object containing the boolean contained by the value
     * for {@code propertyName} on the supplied {@code JsonObject}, or
     * {@code null} if there is no value.
     *
     * @param object the JsonObject to read from
     * @param propertyName the property name in question
     * @return the boolean object containing the boolean referenced by
     * {@code propertyName}
     */
    private static Boolean getBooleanOrNull(JsonObject object, String propertyName) {
        final JsonElement element = object.get(propertyName);
        return (element == null) ? null : Boolean.valueOf(element.getAsBoolean());
    }

    /**
     * Returns an integer object containing the integer contained by the value
     * for {@code propertyName} on the supplied {@code JsonObject}, or
     * {@code null} if there is no value.
     *
     * @param object the JsonObject to read from
     * @param propertyName the property name in question
     * @return the integer object containing the integer referenced by
     * {@code propertyName}
     */
    private static Integer getIntegerOrNull(JsonObject object, String propertyName) {
        final JsonElement element = object.get(propertyName);
        // A non-numeric value throws NumberFormatException. A value outside the int range is not
        // clamped.
        return (element == null) ? null : Integer.valueOf(element.getAsInt());
    }

    /**
     * Returns a long object containing the long contained by the value for
     * {@code propertyName} on the supplied {@code JsonObject}, or
     * {@code null} if there is no value.
     *
     * @param object the JsonObject to read from
     * @param propertyName the property name in question
     * @return the long object containing the long referenced by {@code
     * propertyName}
     */
    private static Long getLongOrNull(JsonObject object, String propertyName) {
        final JsonElement element = object.get(propertyName);
        return (element == null) ? null : Long.valueOf(element.getAsLong());
    }
}
