/*
 * Wraps one shared Jackson 1.x ObjectMapper to parse JSON into a tree, bind a tree to a class, and
 * write an object as JSON. Each method prints any failure and returns null instead of throwing, so
 * callers must check for null.
 */
package com.ixmenix.utils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class Jackson {
	
	/**
	 * Unknown JSON fields are skipped when binding, so toObject accepts input with fields the
	 * target class lacks.
	 */
	private static final ObjectMapper MAPPER=new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	
	public static JsonNode toJsonNode(String json){
		try {
			return MAPPER.readTree(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static <T> T toObject(JsonNode node, Class<T> cls){
		try {
			return MAPPER.readValue(node, cls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String toJson(Object obj){
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
