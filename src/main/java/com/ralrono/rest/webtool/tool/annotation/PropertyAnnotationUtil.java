/*
 * Builds the model's PropertyDefinition objects from @PropertyDefinition annotations on fields,
 * for a tool or a command. The class hierarchy is walked superclass first into LinkedHashSets, so
 * inherited definitions come before a class's own. For a MacroCommand, the definitions of each
 * child command (recursively) are included too. Properties marked suffixed on a CrawlingCommand
 * get the metaclass local name appended to their name.
 */
package com.ralrono.rest.webtool.tool.annotation;

import com.ralrono.rest.webtool.tool.AbstractCommand;
import com.ralrono.rest.webtool.tool.Command;
import com.ralrono.rest.webtool.tool.CrawlingCommand;
import com.ralrono.rest.webtool.tool.MacroCommand;
import com.ralrono.rest.webtool.tool.Tool;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PropertyAnnotationUtil {

    public static Set<com.ralrono.rest.webtool.model.PropertyDefinition> processAnnotations(Tool tool) {

        return processAnnotations(tool.getClass(), tool);

    }

    private static Set<com.ralrono.rest.webtool.model.PropertyDefinition> processAnnotations(Class<?> toolClass, Object toolOrCommand) {

        Class<?> superclass = toolClass.getSuperclass();
        
        Set<com.ralrono.rest.webtool.model.PropertyDefinition> propDefs = new LinkedHashSet<>();
        // Recursion stops at Object or at a null superclass, so Object's fields are never scanned.
        if(superclass != null && !Object.class.equals(superclass)){
            propDefs.addAll(processAnnotations(superclass, toolOrCommand));
        }



        // only iterate through each class's own fields, iterate through superclasses separately.
        Set<PropertyDefinition> annotations = new LinkedHashSet<>();
        // getDeclaredFields covers private fields of this class only; inherited ones come from the
        // superclass recursion above.
        for(Field field : toolClass.getDeclaredFields()){
            PropertyDefinition propertyAnnotation = field.getAnnotation(PropertyDefinition.class);
            if(propertyAnnotation != null){
                // Annotation equality compares all member values, so two fields with identical
                // annotations yield a single definition.
                annotations.add(propertyAnnotation);
            }
        }

        for(PropertyDefinition propertyDefinition : annotations){
            com.ralrono.rest.webtool.model.PropertyDefinition propDef = new com.ralrono.rest.webtool.model.PropertyDefinition();
            String propName = propertyDefinition.propertyName();
            // suffixed properties of a crawling command become ${propertyname}.${metaclass local name}
            if(propertyDefinition.suffixed() && toolOrCommand instanceof CrawlingCommand){
                String metaclass = ((CrawlingCommand) toolOrCommand).getMetaclass();
                // Example: property "depth" with metaclass "abc:Well" becomes "depth.Well". With
                // no colon, indexOf returns -1 and the whole metaclass is appended.
                propName = propName + "." + metaclass.substring(metaclass.indexOf(':')+1);
            }
            propDef.setPropertyName(propName);
            propDef.setHumanName(propertyDefinition.humanName());
            propDef.setRequired(propertyDefinition.required());
            propDef.setDescription(propertyDefinition.description());
            propDef.setDefaultValue(propertyDefinition.defaultValue());
            propDef.setAcceptedValues(propertyDefinition.acceptedValues());
            propDef.setExampleValue(propertyDefinition.exampleValue());
            propDef.setDelimiter(propertyDefinition.delimiter());
            propDef.setRegexValidator(propertyDefinition.regexValidator());
            propDef.setEncrypted(propertyDefinition.encrypted());
            propDefs.add(propDef);
        }
        return propDefs;
    }

    /**
     * Collects definitions in this order: the superclass chain, then child commands of a macro,
     * then the command's class with its superclass chain once more, ending with its own fields.
     */
    public static Set<com.ralrono.rest.webtool.model.PropertyDefinition> processAnnotations(Command<?> command) {
        Class<?> commandClass = command.getClass();
        Set<com.ralrono.rest.webtool.model.PropertyDefinition> propDefs = new LinkedHashSet<>();

        // register the property annotations for the class and its superclasses.
        Class<?> superclass = commandClass.getSuperclass();
        if(superclass != null && !Object.class.equals(superclass)){
            propDefs.addAll(processAnnotations(superclass, command));
        }

        if (command instanceof MacroCommand) {
            // getCommands invokes the child suppliers, so the child commands are obtained during
            // this scan.
            List<AbstractCommand<?>> commands = ((MacroCommand)command).getCommands();
            for (AbstractCommand<?> abstractCommand : commands) {
                 propDefs.addAll(processAnnotations(abstractCommand));
            }
        }
        propDefs.addAll(processAnnotations(command.getClass(), command));
        return propDefs;
    }
}
