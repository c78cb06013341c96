/*
 * Small stand-in for the maker's parser library, written from this project's calls.
 */
package solnotra.parsers.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * Converts between JSON text and ZPE values: objects are ZPEMaps (keys in their order), arrays
 * ZPELists, and strings, numbers and booleans the matching ZPE types. JSON null is Java null.
 */
public class ZenithJSONParser
{
    /**
     * Decodes the JSON text. The flag is not used.
     */
    public ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException
    {
        if (!json.isBlank())
        {
            try
            {
                JsonReader reader = new JsonReader(new StringReader(json));
                reader.setStrictness(Strictness.STRICT);
                JsonElement element = JsonParser.parseReader(reader);
                if (reader.peek() == JsonToken.END_DOCUMENT)
                {
                    return fromJson(element);
                }
            }
            catch (IOException | RuntimeException e)
            {
                // Reported below.
            }
        }
        throw new MalformedJSONException("The text is not valid JSON.");
    }

    /**
     * Encodes the value as compact JSON; a whole number is written without a fraction.
     */
    public String jsonEncode(ZPEType value)
    {
        return new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(toJson(value));
    }

    private static ZPEType fromJson(JsonElement element)
    {
        if (element.isJsonObject())
        {
            ZPEMap map = new ZPEMap();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
            {
                map.put(new ZPEString(entry.getKey()), fromJson(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray())
        {
            ZPEList list = new ZPEList();
            for (JsonElement e : element.getAsJsonArray())
            {
                list.add(fromJson(e));
            }
            return list;
        }
        if (element.isJsonNull())
        {
            return null;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean())
        {
            return new ZPEBoolean(p.getAsBoolean());
        }
        if (p.isNumber())
        {
            return new ZPENumber(p.getAsDouble());
        }
        return new ZPEString(p.getAsString());
    }

    private static JsonElement toJson(ZPEType value)
    {
        if (value == null)
        {
            return JsonNull.INSTANCE;
        }
        if (value instanceof ZPEMap map)
        {
            JsonObject object = new JsonObject();
            for (ZPEType key : map)
            {
                object.add(key.toString(), toJson(map.get(key)));
            }
            return object;
        }
        if (value instanceof ZPEList list)
        {
            JsonArray array = new JsonArray();
            for (ZPEType item : list)
            {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof ZPENumber number)
        {
            double d = number.getValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
            {
                return new JsonPrimitive((long) d);
            }
            return new JsonPrimitive(d);
        }
        if (value instanceof ZPEBoolean b)
        {
            return new JsonPrimitive(b.getValue());
        }
        // Strings, and anything else as its text.
        return new JsonPrimitive(value.toString());
    }
}
