package com.ralrono.rest.webtool.tool;

/**
 * Interface which is implemented by tool which has schemas and / or namespaces in it.
 *
 */
public interface ConfigurableSchemaTool {

    void setOntologyNamespace(String ontologyNamespace);

    void setOntologyVersion(int ontologyVersion);

}
