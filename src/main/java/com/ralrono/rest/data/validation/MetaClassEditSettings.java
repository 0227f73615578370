/*
 * Holds the edit options for one metaclass: its name, the hidden, downloadable, previewable and
 * deletable flags (all false by default), and a list of PropertyEditSettings for its properties.
 * The list starts empty rather than null. The getter and setter pass the list by reference, so a
 * caller that adds to the returned list changes this object directly.
 */
package com.ralrono.rest.data.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MetaClassEditSettings implements Serializable {

    private String metaClassName;
    private boolean hidden = false;

    private boolean downloadable = false;
    private boolean previewable = false;
    private boolean deletable = false;


    private List<PropertyEditSettings> propertySettings = new ArrayList<>();


    /**
     * The no-argument constructor leaves metaClassName null; the other constructor sets only the
     * name and keeps every default.
     */
    public MetaClassEditSettings() {}

    public MetaClassEditSettings(String metaClassName) {
        this.metaClassName = metaClassName;
    }

    public String getMetaClassName() {
        return metaClassName;
    }
    public void setMetaClassName(String metaClassName) {
        this.metaClassName = metaClassName;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isPreviewable() {
        return previewable;
    }

    public void setPreviewable(boolean previewable) {
        this.previewable = previewable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public List<PropertyEditSettings> getPropertySettings() {
        return propertySettings;
    }

    /**
     * Replaces the list by reference; passing null makes getPropertySettings return null
     * afterwards.
     */
    public void setPropertySettings(List<PropertyEditSettings> propertySettings) {
        this.propertySettings = propertySettings;
    }
}
