/*
 * Contract for a tool. It covers its connection settings (services URL, application token,
 * credentials and data service), its id and name, and the commands it exposes as two string-keyed
 * maps. It also covers its property definitions and ontology namespace and version information, a
 * tool version string, a namespace-validation switch, and a flush step that takes the current
 * execution context.
 */
package com.ralrono.rest.webtool.tool;

import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.webtool.model.PropertyDefinition;

import java.util.Map;
import java.util.Set;

public interface Tool {
    
    String getServicesUrl();
    String getApplicationToken();
    
    void setApplicationToken(String applicationToken);
    void setServicesUrl(String servicesUrl);
    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
    DataServiceRemote getDataServiceRemote();
    void setDataServiceRemote(DataServiceRemote dataServiceRemote);
    
    void flush(ExecutionContext executionContext);
    
    String getId();
    void setId(String id);
    
    String getName();
    void setName(String name);
    
    Map<String, Command<? extends Tool>> getCommandDefinitions();

    Map<String, Command<? extends Tool>> getCommands();

    Set<PropertyDefinition> getPropertyDefinitions();

    String getOntologyNamespace();
    int getOntologyVersion();
    String getToolVersion();
    boolean enableValidateNamespaces();
    
}
