/*
 * Wraps one shared Gson configured with adapters that write java.util.Date and Joda DateTime
 * values as ISO-8601 strings and read them back. Callers get the object through getInstance, which
 * builds it on the first call, and then convert with toJson or either fromJson overload. When the
 * ISO parser rejects a string, the DateTime adapter passes the same element through the Gson
 * context to the registered Date adapter and wraps its result.
 */
package com.dormevio.android.corrlinksvideo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JsonService {
    private static JsonService instance;

    private final Gson gson;

    private JsonService() {
        GsonBuilder builder = new GsonBuilder();
        // registerTypeAdapter binds each converter to its exact class, so Date and DateTime fields
        // anywhere in a converted object go through these adapters instead of Gson's defaults.
        builder.registerTypeAdapter(Date.class, new DateTypeConverter());
        builder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
        this.gson = builder.create();
    }

    /**
     * Creates the instance on the first call only; every later call returns the same Gson and its
     * adapters.
     */
    public static JsonService getInstance() {
        if (instance == null)
            instance = new JsonService();
        return instance;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * Use this overload for generic targets such as a list of a given element type, because a
     * Class object cannot carry type arguments.
     */
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    private static class DateTypeConverter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        /**
         * The parser accepts the looser ISO date-time input forms, while the formatter always
         * writes the full form with milliseconds and zone offset.
         */
        private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // The Date is wrapped in a DateTime in the default time zone, so the written offset is
            // the device's local offset.
            DateTime dt = new DateTime(src);
            return new JsonPrimitive(dt.toString(formatter));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A string the ISO parser rejects makes parseDateTime throw IllegalArgumentException,
            // which this method does not catch.
            DateTime dt = parser.parseDateTime(json.getAsString());
            return dt.toDate();
        }
    }

    private static class DateTimeTypeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString(formatter));
        }

        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // Without offset parsing enabled on the parser, the result is the parsed instant
                // expressed in the default time zone, not in the string's own offset.
                return parser.parseDateTime(json.getAsString());
            } catch (IllegalArgumentException e) {
                // Fall back to the registered Date deserializer
                Date date = context.deserialize(json, Date.class);
                // The Date becomes a DateTime in the default zone; if the Date adapter throws as
                // well, that exception leaves this method.
                return new DateTime(date);
            }
        }
    }
}
