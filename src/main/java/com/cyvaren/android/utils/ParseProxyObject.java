/*
 * Copies a Parse object's fields into a HashMap so the copy can be serialized, and then serves
 * typed getters that return fixed defaults for absent keys.
 */
package com.cyvaren.android.utils;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.HashMap;

public class ParseProxyObject implements Serializable {
	/**
	 * Serializable copy of a ParseObject's byte[], String, Integer and Boolean
	 * values; ParseUser values are copied as nested ParseProxyObjects.
	 */
	private static final long serialVersionUID = 1L;
	private HashMap<String,Object> values = new HashMap<String, Object>();

	public ParseProxyObject(ParseObject parseObject) {
		for (String key : parseObject.keySet()) {
			Class<?> classType = parseObject.get(key).getClass();
			// The match is on the exact class, so values of any other type, such as Long, Double
			// or other ParseObjects, are left out of the copy.
			if (classType == byte[].class ||
					classType == String.class ||
					classType == Integer.class ||
					classType == Boolean.class) {
				values.put(key, parseObject.get(key));
			} else if(classType == ParseUser.class) {
				// Users are copied recursively into nested proxies, which getParseUser returns.
				ParseProxyObject parseUserObject = new ParseProxyObject((ParseObject) parseObject.get(key));
				values.put(key, parseUserObject);
			}
		}
	}

	/**
	 * Returns the live map, so changes the caller makes show up in this object.
	 */
	public HashMap<String, Object> getValues() {
		return values;
	}

	public void setValues(HashMap<String, Object> values) {
		this.values = values;
	}

	/**
	 * An absent key gives "", but a present key holding another type throws ClassCastException;
	 * the other getters behave the same way.
	 */
	public String getString(String key) {
		return (has(key)) ? (String) values.get(key) : "";
	}

	/**
	 * A missing key gives 0; a stored Integer is unboxed.
	 */
	public int getInt(String key) {
		return (has(key)) ? (Integer) values.get(key) : 0;
	}

	public Boolean getBoolean(String key) {
		return (has(key)) ? (Boolean) values.get(key) : false;
	}

	public byte[] getBytes(String key) {
		return (has(key)) ? (byte[]) values.get(key) : new byte[]{};
	}

	public ParseProxyObject getParseUser(String key) {
		return (has(key)) ? (ParseProxyObject) values.get(key) : null;
	}

	/**
	 * Tests only that the key is present, so a key mapped to null through setValues still counts.
	 */
	public Boolean has(String key) {
		return values.containsKey(key);
	}
}
