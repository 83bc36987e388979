// Stand-in for Minecraft's GsonHelper, written for this project from the way the mod calls it.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Typed JSON member access that throws JsonSyntaxException on a missing or mistyped member. */
public final class GsonHelper {
    public static JsonObject convertToJsonObject(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + element);
    }

    public static JsonArray convertToJsonArray(JsonElement element, String name) {
        if (element != null && element.isJsonArray()) return element.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + element);
    }

    public static String convertToString(JsonElement element, String name) {
        if (element != null && element.isJsonPrimitive()) return element.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + element);
    }

    public static int convertToInt(JsonElement element, String name) {
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be an int, was " + element);
    }


    private static JsonElement member(JsonObject object, String key) {
        if (object.has(key)) return object.get(key);
        // The message is shorter than Minecraft's, which also names the expected type.
        throw new JsonSyntaxException("Missing " + key);
    }

    public static String getAsString(JsonObject object, String key) { return convertToString(member(object, key), key); }
    public static String getAsString(JsonObject object, String key, String fallback) { return object.has(key) ? getAsString(object, key) : fallback; }
    public static int getAsInt(JsonObject object, String key) { return convertToInt(member(object, key), key); }
    public static int getAsInt(JsonObject object, String key, int fallback) { return object.has(key) ? getAsInt(object, key) : fallback; }
    public static JsonArray getAsJsonArray(JsonObject object, String key) { return convertToJsonArray(member(object, key), key); }
}
