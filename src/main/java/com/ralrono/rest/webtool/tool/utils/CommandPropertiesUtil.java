/*
 * Uses reflection to fill fields marked with @PropertyDefinition on tools and commands from string
 * property maps. injectToolProperties uses the "tool" sub-map. injectCommandProperties applies the
 * same map to a MacroCommand and then to each of its children. For each object it walks the class
 * hierarchy from the topmost superclass down. Each value is checked for being required, optionally
 * suffixed with the metaclass local name, decoded when marked encrypted, and converted to the
 * field's type by setFieldValue.
 */
package com.ralrono.rest.webtool.tool.utils;

import com.ralrono.rest.webtool.JobConfigurationException;
import com.ralrono.rest.webtool.tool.Command;
import com.ralrono.rest.webtool.tool.CrawlingCommand;
import com.ralrono.rest.webtool.tool.MacroCommand;
import com.ralrono.rest.webtool.tool.Tool;
import com.ralrono.rest.webtool.tool.annotation.PropertyDefinition;
import com.ralrono.rest.webtool.tool.exceptions.ValidationException;
import com.ralrono.util.EncodingUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandPropertiesUtil {

	
    private static final Log LOG = LogFactory.getLog(CommandPropertiesUtil.class);

    public static void injectToolProperties(Tool tool, Map<String, Map<String, String>> properties) throws Exception {
        injectCommandProperties(tool.getClass(),tool, properties.get("tool"));
    }
    
    public static void injectCommandProperties(Command<?> command, Map<String, String> properties) throws Exception {

        if (command instanceof MacroCommand) {
            MacroCommand mc = (MacroCommand) command;
            // The macro's own fields are injected first, then each child; nested macros recurse
            // through this public overload.
            injectCommandProperties(mc.getClass(), command, properties);

            List<Command> commands = mc.getCommands();
            for (Command c : commands) {
                injectCommandProperties(c, properties);
            }
        } else {
            injectCommandProperties(command.getClass(), command, properties);
        }
    }

    private static void injectCommandProperties(Class<?> clazz,Object command, Map<String, String> properties) throws Exception {

        // Recursing before reading declared fields sets superclass fields first; the walk stops
        // below Object, whose fields are not examined.
        if (!Object.class.equals(clazz.getSuperclass())) {
            injectCommandProperties(clazz.getSuperclass(),command, properties);
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            // Applied to every declared field, annotated or not, so private fields can be written.
            field.setAccessible(true);
            PropertyDefinition prop = field.getAnnotation(PropertyDefinition.class);
            if (prop != null) {
                boolean required = prop.required();
                String propName = prop.propertyName();
                // With metaclass "abc:Case" and property name "x.path" the key becomes
                // "x.path.Case"; a metaclass without a colon is appended whole, since indexOf
                // gives -1 and substring starts at 0.
                if (prop.suffixed() && command instanceof CrawlingCommand) {
                    String metaclass = ((CrawlingCommand)command).getMetaclass();
                    propName += "." + metaclass.substring(metaclass.indexOf(':')+1);
                }
                // A null, empty or whitespace value counts as missing for required properties; for
                // optional ones it leaves the field untouched.
                if (required && StringUtils.isBlank(properties.get(propName))) {
                    throw new JobConfigurationException("Property " + propName + " is required but is not configured");
                }

                String propValue = properties.get(propName);

                if (StringUtils.isNotBlank(propValue)) {
                    boolean supposedEncrypted = prop.encrypted();
                    boolean isEncrypted = false;
                    // An "enc:" prefix is stripped and marks the value for decoding; a field
                    // declared encrypted is decoded even without it.
                    if(propValue.startsWith("enc:")) {
                        propValue = propValue.substring(4);
                        isEncrypted = true;
                    }else if(prop.encrypted()) {
                        isEncrypted = true;
                    }

                    //Ignore the specified encryption if the value has the "dec:" prefix
                    if(supposedEncrypted && propValue.startsWith("dec:")) {
                        isEncrypted = false;
                        propValue = propValue.substring(4);
                    }

                    if(isEncrypted){
                        try {
                            // A RuntimeException from decoding becomes a ValidationException
                            // naming only the property.
                            propValue = EncodingUtil.decode(propValue);
                        }catch (RuntimeException e){
                            throw new ValidationException("Could not decode property "+propName);
                        }
                    }
                    setFieldValue(command, field, propValue, prop.delimiter());
                }
            }
        }

    }

    /**
     * Converts the string to the field's declared type: primitives use the typed setters, other
     * types are built into result and written with f.set. Malformed numbers throw
     * NumberFormatException out of the injection.
     */
    private static void setFieldValue(Object command, Field f, String propertyValue, String delimiter)
            throws Exception {

        Class<?> type = f.getType();

        Object result = null;
        if (type.isPrimitive()) {
            if (type.equals(int.class)) {
                f.setInt(command, Integer.valueOf(propertyValue));
            } else if (type.equals(short.class)) {
                f.setShort(command, Short.valueOf(propertyValue));
            } else if (type.equals(long.class)) {
                f.setLong(command, Long.valueOf(propertyValue));
            } else if (type.equals(float.class)) {
                f.setFloat(command, Float.valueOf(propertyValue));
            } else if (type.equals(double.class)) {
                f.setDouble(command, Double.valueOf(propertyValue));
            } else if (type.equals(byte.class)) {
                f.setByte(command, Byte.valueOf(propertyValue));
            } else if (type.equals(char.class)) {
                // Only the first character is kept, so "abc" gives 'a'.
                f.setChar(command, propertyValue.charAt(0));
            } else { // boolean
                // Boolean is the only primitive field type left here; Boolean.valueOf gives true
                // only for "true", ignoring case.
                f.setBoolean(command, Boolean.valueOf(propertyValue));
            }
            // Read back so the warning check below sees a non-null value for primitives.
            result = f.get(command);
        } else {
            if (propertyValue != null) {

                if (type.equals(Integer.class)) {
                    result = Integer.valueOf(propertyValue);
                } else if (type.equals(Short.class)) {
                    result = Short.valueOf(propertyValue);
                } else if (type.equals(Long.class)) {
                    result = Long.valueOf(propertyValue);
                } else if (type.equals(Float.class)) {
                    result = Float.valueOf(propertyValue);
                } else if (type.equals(Double.class)) {
                    result = Double.valueOf(propertyValue);
                } else if (type.equals(Byte.class)) {
                    result = Byte.valueOf(propertyValue);
                } else if (type.equals(Character.class)) {
                    result = propertyValue.charAt(0);
                } else if (type.equals(String.class)) {
                    result = propertyValue;
                } else if (type.equals(Boolean.class)) {
                    result = Boolean.valueOf(propertyValue);
                } else if (type.equals(File.class)) {
                    result = new File(propertyValue);
                } else if (type.equals(String[].class)) {
                    // With the default delimiter, "a, ,b" splits into "a", " " and "b"; blanks are
                    // dropped and the rest trimmed, giving ["a","b"].
                    String[] split = splitString(propertyValue, delimiter);
                    List<String> list = new ArrayList<String>();
                    for (String elem : split) {
                        if (!StringUtils.isBlank(elem)) {
                            list.add(elem.trim());
                        }
                    }
                    result = list.toArray(new String[0]);
                } else if (List.class.isAssignableFrom(type)) {
                    String[] split = splitString(propertyValue, delimiter);
                    List<String> list = new ArrayList<String>();
                    for (String elem : split) {
                        if (!StringUtils.isBlank(elem)) {
                            list.add(elem.trim());
                        }
                    }
                    result = list;
                } else if (Map.class.isAssignableFrom(type)) {
                    String[] split = splitString(propertyValue, delimiter);
                    Map<String, String> map = new LinkedHashMap<String, String>();
                    for (String elem : split) {
                        if (!StringUtils.isBlank(elem)) {
                            // "k=v" maps k to v, a bare "k" maps to "", and for "k=v=w" only v is
                            // kept; keys are not trimmed and a repeated key keeps its last value.
                            String[] entry = elem.split("=");
                            map.put(entry[0], entry.length > 1 ? entry[1] : "");
                        }
                    }
                    result = map;
                }
            }
            f.set(command, result);
        }
        if (result == null && propertyValue != null) {
            LOG.warn("Type " + type + " is not handled. Field has not been set.");
        }

    }

    private static String[] splitString(String value, String delimiter) {
        // A null or blank delimiter falls back to a comma; the delimiter is matched as a whole
        // string, not as a set of characters.
        if (StringUtils.isBlank(delimiter)) {
            delimiter = ",";
        }
        return StringUtils.splitByWholeSeparator(value, delimiter);
    }
}
