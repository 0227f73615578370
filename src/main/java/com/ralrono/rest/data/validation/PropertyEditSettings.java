/*
 * Holds the edit rules for one property of one metaclass: switches for editing, capture,
 * uniqueness, validation and auto-population, an optional validation expression, an EditDataType,
 * and two string maps of parameters. editParameters stays null until addEditParameter or
 * setEditParameters supplies a map, while autoPopulationParameters starts as an empty map. equals
 * and hashCode cover every field, so two settings are equal only when all the flags, both names,
 * the expression, the type and both maps match.
 */
package com.ralrono.rest.data.validation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PropertyEditSettings implements Serializable {

    private String metaClassName;
    private String metaPropertyName;


    private boolean editable;

    private boolean capturable;

    private boolean unique;

    private boolean validate;

    private boolean autopopulate;
    /**
     * Stored independently of autopopulate; nothing here makes one flag depend on the other.
     */
    private boolean autopopulateAlways;


    private String validationExpression;


    private EditDataType editDataType;

    /**
     * Starts null, unlike autoPopulationParameters below, so a reader of getEditParameters must
     * handle null when no parameter was ever added.
     */
    private Map<String, String> editParameters;
    private Map<String, String> autoPopulationParameters = new HashMap<>();



    public PropertyEditSettings() {
    }

    /**
     * Creates the HashMap on first use, so callers never have to set up the map before adding to
     * it.
     */
    public void addEditParameter(String name, String value){
        if(editParameters == null){
            editParameters = new HashMap<>();
        }
        // A repeated name replaces its earlier value, so each name holds at most one value.
        editParameters.put(name, value);
    }


    public String getMetaClassName() {
        return metaClassName;
    }

    public void setMetaClassName(String metaClassName) {
        this.metaClassName = metaClassName;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isCapturable() {
        return capturable;
    }

    public void setCapturable(boolean capturable) {
        this.capturable = capturable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getValidationExpression() {
        return validationExpression;
    }

    public void setValidationExpression(String validationExpression) {
        this.validationExpression = validationExpression;
    }

    public String getMetaPropertyName() {
        return metaPropertyName;
    }

    public void setMetaPropertyName(String metaPropertyName) {
        this.metaPropertyName = metaPropertyName;
    }

    public EditDataType getEditDataType() {
        return editDataType;
    }

    public void setEditDataType(EditDataType editDataType) {
        this.editDataType = editDataType;
    }

    public Map<String, String> getEditParameters() {
        return editParameters;
    }

    /**
     * Stores the caller's map by reference, so later addEditParameter calls write into that same
     * map; passing null brings back the lazy creation in addEditParameter.
     */
    public void setEditParameters(Map<String, String> editParameters) {
        this.editParameters = editParameters;
    }

    public Map<String, String> getAutoPopulationParameters() {
        return autoPopulationParameters;
    }

    public void setAutoPopulationParameters(Map<String, String> autoPopulationParameters) {
        this.autoPopulationParameters = autoPopulationParameters;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean isAutopopulate() {
        return autopopulate;
    }

    public void setAutopopulate(boolean autopopulate) {
        this.autopopulate = autopopulate;
    }

    public boolean isAutopopulateAlways() {
        return autopopulateAlways;
    }

    public void setAutopopulateAlways(boolean autopopulateAlways) {
        this.autopopulateAlways = autopopulateAlways;
    }

    /**
     * Compares the six booleans first, then the names, the expression, the type and both maps; a
     * null editParameters differs from an empty one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PropertyEditSettings that = (PropertyEditSettings) o;

        if (editable != that.editable) return false;
        if (capturable != that.capturable) return false;
        if (unique != that.unique) return false;
        if (validate != that.validate) return false;
        if (autopopulate != that.autopopulate) return false;
        if (autopopulateAlways != that.autopopulateAlways) return false;
        if (metaClassName != null ? !metaClassName.equals(that.metaClassName) : that.metaClassName != null)
            return false;
        if (metaPropertyName != null ? !metaPropertyName.equals(that.metaPropertyName) : that.metaPropertyName != null)
            return false;
        if (validationExpression != null ? !validationExpression.equals(that.validationExpression) : that.validationExpression != null)
            return false;
        // Enum constants are singletons, so comparing them with == is enough.
        if (editDataType != that.editDataType) return false;
        // Map equals compares entries, so two separately built maps holding the same pairs count
        // as equal.
        if (editParameters != null ? !editParameters.equals(that.editParameters) : that.editParameters != null)
            return false;
        return autoPopulationParameters != null ? autoPopulationParameters.equals(that.autoPopulationParameters) : that.autoPopulationParameters == null;
    }

    /**
     * Combines the same fields equals uses with 31 as the multiplier; booleans add 1 or 0 and null
     * fields add 0, so a settings object with every field null or false hashes to 0. Because both
     * maps are part of the hash, changing them or calling addEditParameter after the object is
     * stored in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        int result = metaClassName != null ? metaClassName.hashCode() : 0;
        result = 31 * result + (metaPropertyName != null ? metaPropertyName.hashCode() : 0);
        result = 31 * result + (editable ? 1 : 0);
        result = 31 * result + (capturable ? 1 : 0);
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + (validate ? 1 : 0);
        result = 31 * result + (autopopulate ? 1 : 0);
        result = 31 * result + (autopopulateAlways ? 1 : 0);
        result = 31 * result + (validationExpression != null ? validationExpression.hashCode() : 0);
        result = 31 * result + (editDataType != null ? editDataType.hashCode() : 0);
        result = 31 * result + (editParameters != null ? editParameters.hashCode() : 0);
        result = 31 * result + (autoPopulationParameters != null ? autoPopulationParameters.hashCode() : 0);
        return result;
    }
}
