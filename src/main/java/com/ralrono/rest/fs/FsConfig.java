/*
 * Mutable bean describing one file-system configuration as exchanged with the settings service.
 * Every setter returns this so calls can be chained, as in new FsConfig().setName(n).
 */
package com.ralrono.rest.fs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FsConfig {

    private String name;
    private String type;
    private String uploadPath;
    private boolean enabled;
    /**
     * Both collections start empty rather than null. The setters store the given reference as it
     * is, so passing null replaces them with null, and the getters hand out the live collections.
     */
    private Set<String> namespaces = new HashSet<>();
    private Map<String, String> valueMap = new HashMap<>();

    public String getName() {
        return name;
    }

    public FsConfig setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public FsConfig setType(String type) {
        this.type = type;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public FsConfig setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public FsConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Set<String> getNamespaces() {
        return namespaces;
    }

    public FsConfig setNamespaces(Set<String> namespaces) {
        this.namespaces = namespaces;
        return this;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    public FsConfig setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
        return this;
    }
}
