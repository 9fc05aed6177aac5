package com.lanveria.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a map into the JSON object text handed to Lua; a sorted map gives sorted keys.
 */
public class JsonUtil {
	private Map map;

	public JsonUtil(Map map) {
		this.map = map;
	}

	@Override
	public String toString() {
		// A new object is built from the map on every call, so changes to the map appear in the
		// next string.
		return new JSONObject(map).toString();
	}
}
