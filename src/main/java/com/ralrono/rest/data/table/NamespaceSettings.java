/*
 * Groups one namespace's stored layout: table profiles keyed by string, an ordered list of
 * metaclass names, and a namespace order object. All three start null, and the getters and setters
 * pass them by reference, so a caller that changes a returned map or list changes this object.
 */
package com.ralrono.rest.data.table;

import java.util.List;
import java.util.Map;

public class NamespaceSettings {

    private Map<String, TableProfile> tablesProfiles;

    /**
     * The list keeps whatever order the caller supplies; nothing here sorts it or checks it.
     */
    private List<String> metaclassPositions;

    private NamespaceOrder namespaceOrder;



    public Map<String, TableProfile> getTablesProfiles() {
        return tablesProfiles;
    }

    public void setTablesProfiles(Map<String, TableProfile> tablesProfiles) {
        this.tablesProfiles = tablesProfiles;
    }

    public List<String> getMetaclassPositions() {
        return metaclassPositions;
    }

    public void setMetaclassPositions(List<String> metaclassPositions) {
        this.metaclassPositions = metaclassPositions;
    }

    public NamespaceOrder getNamespaceOrder() {
        return namespaceOrder;
    }

    public void setNamespaceOrder(NamespaceOrder namespaceOrder) {
        this.namespaceOrder = namespaceOrder;
    }
}
