/*
 * Plain mutable holder for six string settings: the WRS URL, tool id, tool URL, token, user and
 * password. Each has a getter and setter, with no validation or defaults, so every field stays
 * null until it is set.
 */
package com.ralrono.rest.webtool;

public class ToolSettings {

    private String wrsUrl;

    private String toolId;

    private String toolUrl;

    private String toolToken;

    private String toolUser;

    private String toolPassword;

    /**
     * Values are returned exactly as stored. Unlike `ContentIndexConfig.verify`, nothing appends a
     * trailing slash to URLs here.
     */
    public String getWrsUrl() {
        return wrsUrl;
    }

    public void setWrsUrl(String wrsUrl) {
        this.wrsUrl = wrsUrl;
    }

    public String getToolId() {
        return toolId;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public String getToolUrl() {
        return toolUrl;
    }

    public void setToolUrl(String toolUrl) {
        this.toolUrl = toolUrl;
    }

    public String getToolToken() {
        return toolToken;
    }

    public void setToolToken(String toolToken) {
        this.toolToken = toolToken;
    }

    public String getToolUser() {
        return toolUser;
    }

    public void setToolUser(String toolUser) {
        this.toolUser = toolUser;
    }

    public String getToolPassword() {
        return toolPassword;
    }

    public void setToolPassword(String toolPassword) {
        this.toolPassword = toolPassword;
    }
}
