/*
 * Immutable holder of a command's id, display name and description. The constructor sets them once
 * and stores null values as given.
 */
package com.ralrono.rest.webtool.tool;

/**
 * The id, name and description of a command.
 */
public class CommandDefinition {

    private final String id;
    private final String name;
    private final String description;

    public CommandDefinition(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
