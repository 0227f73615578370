/*
 * Stores property values as strings keyed by name and converts each one to the requested boxed
 * type, File or String when it is read. runSync fills it from the merged properties, and commands
 * receive the underlying map through getProperties.
 */
package com.ralrono.rest.webtool.tool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents command properties for a tool
 *
 */
public class CommandProperties {

    /**
     * getProperties returns this same map, so changes made through it are seen by get and getList.
     */
    private Map<String, String> properties = new HashMap<>();

    public CommandProperties() {

    }

    /**
     * A missing key returns null without any conversion.
     */
    public <T> T get(final String key, final Class<T> type) {
        final String propertyValue = properties.get(key);
        if (propertyValue == null) {
            return null;
        }
        return extractAndCast(propertyValue, type);
    }

    public <T> List<T> getList(final String key, final Class<T> type) {
        return getList(key, type, ",");
    }

    public <T> List<T> getList(final String key, final Class<T> type, String delimiter) {
        List<T> result = new ArrayList<>();
        final String propertyValue = properties.get(key);
        // The delimiter is a regular expression, and each piece is trimmed before conversion, so
        // "1, 2,3" read as Integer gives [1, 2, 3].
        String[] split = propertyValue.split(delimiter);
        for (String val : split) {
            result.add(extractAndCast(val.trim(), type));
        }

        return result;
    }

    /**
     * Numeric types parse with valueOf and throw NumberFormatException on bad text. Boolean is
     * true only for "true" in any case, Character takes the first character, and any other type
     * returns the string unconverted.
     */
    private <T> T extractAndCast(String value, Class<T> type) {
        if (type.equals(Integer.class)) {
            return (T) Integer.valueOf(value);
        }
        if (type.equals(Short.class)) {
            return (T) Short.valueOf(value);
        }
        if (type.equals(Long.class)) {
            return (T) Long.valueOf(value);
        }
        if (type.equals(Float.class)) {
            return (T) Float.valueOf(value);
        }
        if (type.equals(Double.class)) {
            return (T) Double.valueOf(value);
        }
        if (type.equals(Byte.class)) {
            return (T) Byte.valueOf(value);
        }
        if (type.equals(Character.class)) {
            return (T) Character.valueOf(value.charAt(0));
        }
        if (type.equals(String.class)) {
            return (T) value;
        }
        if (type.equals(Boolean.class)) {
            return (T) Boolean.valueOf("true".equalsIgnoreCase(value));
        }
        if (type.equals(File.class)) {
            return (T) new File(value);
        }
        return (T) value;
    }

    public void set(String key, String value) {
        properties.put(key, value);
    }

    public void setAll(Map<String, String> map) {
        properties.putAll(map);
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
