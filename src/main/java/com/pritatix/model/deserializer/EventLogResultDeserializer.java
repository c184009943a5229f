/*
 * Turns a JSON event-log response into an EventLogResult. deserialize reads the top-level fields
 * through three helpers that tolerate missing keys. When "events" is an array, it reads each
 * element's action as an Event.Type, asks getEventClass for the matching Event subclass and has
 * the Gson context deserialize the element as that subclass. The helpers map a missing or
 * JSON-null field to false, 0 or null, so a sparse response still builds a result.
 */
package com.pritatix.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pritatix.model.event.AddCommentEvent;
import com.pritatix.model.event.AddGifEvent;
import com.pritatix.model.event.AddGroupEvent;
import com.pritatix.model.event.AddPeopleEvent;
import com.pritatix.model.event.AddPhotoEvent;
import com.pritatix.model.event.AddUnregisteredPeopleEvent;
import com.pritatix.model.event.ClearBlueDotEvent;
import com.pritatix.model.event.ClearGroupBlueDotsEvent;
import com.pritatix.model.event.DeleteCommentEvent;
import com.pritatix.model.event.DeleteGroupEvent;
import com.pritatix.model.event.DeletePeopleEvent;
import com.pritatix.model.event.DeletePhotoEvent;
import com.pritatix.model.event.DeleteUnregisteredPeopleEvent;
import com.pritatix.model.event.Event;
import com.pritatix.model.event.StarPhotoEvent;
import com.pritatix.model.event.UnstarPhotoEvent;
import com.pritatix.model.event.UpdateGroupEvent;
import com.pritatix.model.event.UpdateUserEvent;
import com.pritatix.model.networkResult.EventLogResult;

import java.lang.reflect.Type;

/**
 * Builds an EventLogResult through its constructor, reading each event as the subclass its
 * action names. Events with an unknown action are skipped.
 */
public class EventLogResultDeserializer implements JsonDeserializer<EventLogResult> {

    @Override
    public EventLogResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject root = json.getAsJsonObject();
        // Stays null when "events" is missing or is not an array, so the result then gets a null
        // list rather than an empty one.
        Event.List events = null;
        JsonElement array = root.get("events");
        if (array != null && array.isJsonArray()) {
            // Sized to the JSON array; skipped events leave the list shorter than the array.
            events = new Event.List(array.getAsJsonArray().size());
            for (JsonElement element : array.getAsJsonArray()) {
                // An action that is absent or matches no Event.Type constant comes back null, and
                // the element is dropped; an element that is not a JSON object makes
                // getAsJsonObject throw.
                Event.Type action = context.deserialize(element.getAsJsonObject().get("action"), Event.Type.class);
                Class<? extends Event> eventClass = action == null ? null : getEventClass(action);
                if (eventClass != null) {
                    events.add(context.deserialize(element, eventClass));
                }
            }
        }
        return new EventLogResult(getBoolean(root, "success"), getString(root, "message"),
                getLong(root, "last_update"), events, getBoolean(root, "last_page"), getLong(root, "total_count"));
    }

    /**
     * Maps each handled action to its Event subclass; any action not listed returns null, which
     * deserialize treats as unknown and skips.
     */
    private static Class<? extends Event> getEventClass(Event.Type action) {
        switch (action) {
            case ADD_GROUP: return AddGroupEvent.class;
            case DELETE_GROUP: return DeleteGroupEvent.class;
            case ADD_PHOTO: return AddPhotoEvent.class;
            case DELETE_PHOTO: return DeletePhotoEvent.class;
            case ADD_PEOPLE: return AddPeopleEvent.class;
            case DELETE_PEOPLE: return DeletePeopleEvent.class;
            case STAR_PHOTO: return StarPhotoEvent.class;
            case UNSTAR_PHOTO: return UnstarPhotoEvent.class;
            case ADD_COMMENT: return AddCommentEvent.class;
            case DELETE_COMMENT: return DeleteCommentEvent.class;
            case UPDATE_GROUP: return UpdateGroupEvent.class;
            case ADD_UNREGISTERED_PEOPLE: return AddUnregisteredPeopleEvent.class;
            case DELETE_UNREGISTERED_PEOPLE: return DeleteUnregisteredPeopleEvent.class;
            case UPDATE_USER: return UpdateUserEvent.class;
            case ADD_GIF: return AddGifEvent.class;
            case CLEAR_BLUE_DOT: return ClearBlueDotEvent.class;
            case CLEAR_GROUP_BLUE_DOTS: return ClearGroupBlueDotsEvent.class;
            default: return null;
        }
    }

    private static boolean getBoolean(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A missing key or a JSON null gives false; an object or array value makes getAsBoolean
        // throw.
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    private static long getLong(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A missing total_count, for example, gives 0; a string that is not a number makes
        // getAsLong throw NumberFormatException.
        return element == null || element.isJsonNull() ? 0 : element.getAsLong();
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A present primitive of any kind comes back in string form, so 42 becomes "42".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
