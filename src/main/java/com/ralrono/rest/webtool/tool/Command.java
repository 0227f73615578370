/*
 * Contract for one command of a tool: identity and descriptions, its owning tool, property
 * definitions, validation and injection of string-keyed properties, synchronous execution and
 * resource release.
 */
package com.ralrono.rest.webtool.tool;

import com.ralrono.rest.webtool.model.PropertyDefinition;
import com.ralrono.rest.webtool.tool.exceptions.ValidationException;
import com.ralrono.tool.log.Reporter;

import java.util.Map;
import java.util.Set;

public interface Command<T extends Tool> {

	// command id
	String getId();

	// name of the command (descriptive for users)
	String getName();

	// long multi line description of the command
	String getDescription();

	T getTool();

	/**
	 * Receives and returns an ExecutionContext, whose logs and execution record AbstractTool's
	 * flush and background loop push to the data service.
	 */
	ExecutionContext executeSync(CommandProperties commandProperties,
			Reporter reporter, ExecutionContext executionContext);

	Set<PropertyDefinition> getPropertyDefinitions();

    void injectCommandProperties(Map<String, String> properties)
            throws ValidationException;

    void validateCommandProperties(Map<String, String> properties)
            throws ValidationException;

    CommandDefinition getCommandDefinition();

	void releaseResources();
}
