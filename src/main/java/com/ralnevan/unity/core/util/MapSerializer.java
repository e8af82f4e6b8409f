package com.ralnevan.unity.core.util;

import org.json.JSONObject;

import java.util.Map;

public final class MapSerializer
{
    private MapSerializer()
    {
    }

    /** The map as JSON object text. */
    public static String serialize(Map<?, ?> map)
    {
        return new JSONObject(map).toString();
    }
}
