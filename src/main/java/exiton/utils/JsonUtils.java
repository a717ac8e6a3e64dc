/*
 * Converts between JSON text and nested Map/List trees, using the javax.json streaming generator
 * for output and the object reader for input. Writing walks the map recursively: generateEntry
 * handles the named members of an object and generateObject handles unnamed array elements.
 * Reading turns each JSON object into a HashMap and each array into an ArrayList. The mapping is
 * not symmetric: numbers and booleans read back as their JSON text in String form, and null is
 * written as an empty string.
 */
package exiton.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

public class JsonUtils {

    /**
     * The root map is written as a single JSON object, and members appear in the map's iteration
     * order. Closing the generator also closes jsonStream.
     */
    public static void writeDataTo(Map<String, Object> data, OutputStream jsonStream)
    throws Exception {
        if (data == null) throw new Exception("Null data to json serialize");
        if (jsonStream == null) throw new Exception("Null output stream to json serialize");
        JsonGeneratorFactory factory = Json.createGeneratorFactory(null);
        JsonGenerator generator = factory.createGenerator(jsonStream);
        generator
                .writeStartObject();
        generateContent(generator, data);
        generator
                .writeEnd()
                .close();
    }

    /**
     * The top level of the input must be a JSON object. The try block closes the reader, and the
     * stream with it.
     */
    public static Map<String, Object> readDataFrom(InputStream jsonStream)
    throws Exception {
        if (jsonStream == null) throw new Exception("Null input stream to json deserialize");
        JsonObject jsonObj = null;
        JsonReaderFactory factory = Json.createReaderFactory(null);
        try (JsonReader reader = factory.createReader(jsonStream)) {
            jsonObj = reader.readObject();
        }
        return jsonObj != null ? readJsonObject(jsonObj) : null;
    }

    /**
     * Opens the named file and closes it after reading, even when parsing throws.
     */
    public static Map<String, Object> readDataFrom(String fileName) throws Exception {
        try (InputStream input = new FileInputStream(fileName)) {
            return readDataFrom(input);
        }
    }

    private static Object readJsonValue(JsonValue jsonValue) {
        if (jsonValue == null) return null;
        switch (jsonValue.getValueType()) {
            case NULL: return null;
            case ARRAY:
                JsonArray jsonArray = (JsonArray)jsonValue;
                List<Object> array = new ArrayList<Object>();
                for(int i = 0; i < jsonArray.size(); i++) {
                    array.add(readJsonValue(jsonArray.get(i)));
                }
                return array;
            case OBJECT: return readJsonObject((JsonObject)jsonValue);
            case STRING:
                // the text itself, unescaped
                return ((JsonString)jsonValue).getString();
            // NUMBER, TRUE and FALSE land here as their JSON text, so 3.5 comes back as the String
            // "3.5" and true comes back as "true". Callers parse these values themselves, as
            // Rectangle.load does.
            default: return jsonValue.toString();
        }
    }

    private static Map<String, Object> readJsonObject(JsonObject jsonObject) {
        Map<String, Object> data = new HashMap<String, Object>();
        for(Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            data.put(entry.getKey(), readJsonValue(entry.getValue()));
        }
        return data;
    }

    /**
     * Keys of nested maps must be Strings; any other key type fails with ClassCastException when
     * the entry's key is passed on.
     */
    private static void generateContent(JsonGenerator generator, Map<String, Object> data) {
        for(Map.Entry<String, Object> entry : data.entrySet()) {
            generateEntry(generator, entry.getKey(), entry.getValue());
        }
    }

    private static void generateEntry(JsonGenerator generator, String key, Object data) {
        // A null value becomes an empty JSON string, so it reads back as a String rather than as
        // null.
        if (data == null) {
            generator.write(key, "");
        }
        else if (data instanceof Map) {
            generator.writeStartObject(key);
            generateContent(generator, (Map)data);
            generator.writeEnd();
        }
        else if (data instanceof List) {
            generator.writeStartArray(key);
            List lst = (List)data;
            for (Object obj : lst) {
                generateObject(generator, obj);
            }
            generator.writeEnd();
        }
        else if (data instanceof Integer) {
            generator.write(key, (Integer)data);
        }
        else if (data instanceof Double) {
            generator.write(key, (Double)data);
        }
        else if (data instanceof Boolean) {
            generator.write(key, (Boolean)data);
        }
        else {
            generator.write(key, data.toString());
        }
    }

    /**
     * Mirrors generateEntry for array elements, which carry no key, so a change to a branch in one
     * method needs the same change in the other.
     */
    private static void generateObject(JsonGenerator generator, Object data) {
        if (data == null) {
            generator.write("");
        }
        else if (data instanceof Map) {
            generator.writeStartObject();
            generateContent(generator, (Map) data);
            generator.writeEnd();
        }
        else if (data instanceof List) {
            generator.writeStartArray();
            for (Object obj : (List) data) {
                generateObject(generator, obj);
            }
            generator.writeEnd();
        }
        else if (data instanceof Integer) {
            generator.write((Integer)data);
        }
        else if (data instanceof Double) {
            generator.write((Double)data);
        }
        else if (data instanceof Boolean) {
            generator.write((Boolean)data);
        } else {
            generator.write(data.toString());
        }
    }
}
