/*
 * Mutable bean describing one configurable property of a tool or command: its key, display name,
 * whether it is required, a description, default, example and accepted values, a delimiter, a
 * validating regex and an encrypted flag. Each field has a plain getter and setter with no checks.
 * Identity rests on propertyName alone, so a set or map holds at most one definition per name.
 */
package com.ralrono.rest.webtool.model;

import java.util.Objects;

/**
 * The bean form of the PropertyDefinition annotation of a tool or command field, served as
 * config.json and stored in WRS as wrstools:ToolConfig. Definitions are equal by property name.
 */
public class PropertyDefinition {

    private String propertyName;
    private String humanName;
    private boolean required;
    private String description;
    private String defaultValue;
    /**
     * The setter stores and the getter returns this same array object, so a caller that changes
     * its elements changes this definition too.
     */
    private String[] acceptedValues;
    private String exampleValue;
    private String delimiter;
    private String regexValidator;
    private boolean encrypted;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getHumanName() {
        return humanName;
    }

    public void setHumanName(String humanName) {
        this.humanName = humanName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String[] getAcceptedValues() {
        return acceptedValues;
    }

    public void setAcceptedValues(String[] acceptedValues) {
        this.acceptedValues = acceptedValues;
    }

    public String getExampleValue() {
        return exampleValue;
    }

    public void setExampleValue(String exampleValue) {
        this.exampleValue = exampleValue;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getRegexValidator() {
        return regexValidator;
    }

    public void setRegexValidator(String regexValidator) {
        this.regexValidator = regexValidator;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Only propertyName is compared, so two definitions with the same name but different defaults
     * or descriptions are equal. Two definitions with null names are also equal, since
     * Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyDefinition && Objects.equals(propertyName, ((PropertyDefinition) o).propertyName);
    }

    /**
     * Matches equals by hashing the name alone; a null name hashes to 0, as Objects.hashCode gives
     * for null.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(propertyName);
    }
}
