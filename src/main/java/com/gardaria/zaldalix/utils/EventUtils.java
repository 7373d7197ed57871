/*
 * Builds an OSGi Event for a topic and makes sure its properties hold the topic under
 * "event.topics" and the payload under "org.eclipse.e4.data". Map and Dictionary payloads are used
 * as the property set, with whichever of the two keys is missing added. Any other payload is
 * wrapped in a fresh two-entry table.
 */
package com.gardaria.zaldalix.utils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.event.Event;

public class EventUtils {

	public static Event constructEvent(String topic, Object data) {
	    final Event event;

	    if (data instanceof Map) {
	        @SuppressWarnings("unchecked")
	        Map<String, Object> mapData = (Map<String, Object>) data;
	        // With both keys already present, the caller's map is passed on as the properties
	        // unchanged.
	        if (mapData.containsKey("event.topics") && mapData.containsKey("org.eclipse.e4.data")) {
	            event = new Event(topic, mapData);
	        } else {
	            Map<String, Object> newMap = new HashMap<>(mapData);
	            if (!newMap.containsKey("event.topics")) {
	                newMap.put("event.topics", topic);
	            }
	            if (!newMap.containsKey("org.eclipse.e4.data")) {
	                // The original map itself becomes the data value, so the event carries it both
	                // as properties and as payload.
	                newMap.put("org.eclipse.e4.data", data);
	            }
	            event = new Event(topic, newMap);
	        }
	    } else if (data instanceof Dictionary) {
	        @SuppressWarnings("unchecked")
	        Dictionary<String, Object> dictData = (Dictionary<String, Object>) data;
	        // Dictionary has no containsKey, so presence is tested by a non-null get.
	        if (dictData.get("event.topics") != null && dictData.get("org.eclipse.e4.data") != null) {
	            event = new Event(topic, dictData);
	        } else {
	        	Map<String, Object> map = convertToMap(dictData);
	        	if (map.get("event.topics") == null) {
	                map.put("event.topics", topic);
	            }
	            if (map.get("org.eclipse.e4.data") == null) {
	                map.put("org.eclipse.e4.data", data);
	            }	            
	            event = new Event(topic, map);
	            
	        }
	    } else {
	        Dictionary<String, Object> eventProperties = new Hashtable<>(2);
	        eventProperties.put("event.topics", topic);
	        // Hashtable rejects null values, so a null payload leaves only the topic entry.
	        if (data != null) {
	            eventProperties.put("org.eclipse.e4.data", data);
	        }
	        event = new Event(topic, eventProperties);
	    }

	    return event;
	}
	
	/**
	 * Copies every entry into a Hashtable by walking the key enumeration.
	 */
	private static <K, V> Map<K, V> convertToMap(Dictionary<K, V> dict) {
	    Map<K, V> map = new Hashtable<>();
	    Enumeration<K> keys = dict.keys();
	    while (keys.hasMoreElements()) {
	        K key = keys.nextElement();
	        V value = dict.get(key);
	        map.put(key, value);
	    }
	    return map;
	}
}
