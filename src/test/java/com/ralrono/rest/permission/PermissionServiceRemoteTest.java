/*
 * Checks the permission client against the fixed grants of the test server in three forms: yes/no
 * checks per class name, the full permission map for one registered object, and the map of maps
 * for all metaclasses. Each map goes through granted, which first asserts that every Permission
 * value is a key. So a dropped key fails the test rather than reading as a refusal. It then keeps
 * only the permissions mapped to true, so the expected sets list just what is allowed.
 */
package com.ralrono.rest.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.rest.OtherServicesTestBase;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** B17: permissions per object and per metaclass through PermissionServiceRemote, granted and refused. */
class PermissionServiceRemoteTest extends OtherServicesTestBase {

    /**
     * Built through the base class's client helper. JUnit creates a new test instance per test
     * method, so each test gets its own client.
     */
    private final PermissionServiceRemote permissions = client(new PermissionServiceRemote(url));

    @Test
    void grantedPermissions() throws Exception {
        assertTrue(permissions.canRead("example:Item"));
        assertTrue(permissions.canWrite("example:Item"));
        assertTrue(permissions.canEverything("wrstools:Tool"));
        assertTrue(permissions.canDelete("wrstools:Tool"));
        assertTrue(permissions.isAllowed(Permission.DOWNLOAD, "example:Item"));

        // Registers p1 with the server first, so getAllPermissions has an object to answer for.
        register(entity("p1"));
        assertEquals(EnumSet.of(Permission.VISIBLE, Permission.VISIBLE_IN_WD, Permission.EDIT, Permission.DOWNLOAD,
                Permission.PREVIEW), granted(permissions.getAllPermissions("p1")));
        Map<String, Map<Permission, Boolean>> all = permissions.getAllMcPermissions();
        assertEquals(EnumSet.of(Permission.VISIBLE, Permission.DELETE), granted(all.get("wrslog:Log")));
        assertEquals(EnumSet.allOf(Permission.class), granted(all.get("wrstools:ToolConfig")));
    }

    @Test
    void refusedPermissions() throws Exception {
        assertFalse(permissions.canDelete("example:Item"));
        assertFalse(permissions.canWrite("kmeta:Resource"));
        assertFalse(permissions.canEverything("example:Item"));
        assertFalse(permissions.isAllowed(Permission.PREVIEW, "wrslog:Log"));
        // An unknown class still yields a map with every Permission as a key, all false, because
        // granted asserts the full key set before filtering.
        assertEquals(Set.of(), granted(permissions.getAllPermissions("kmeta:Unknown")));
    }

    /**
     * Fails when the map lacks any Permission key, then returns the keys whose value is true; for
     * example {VISIBLE=true, EDIT=false, ...} gives {VISIBLE}.
     */
    private static Set<Permission> granted(Map<Permission, Boolean> map) {
        assertEquals(EnumSet.allOf(Permission.class), map.keySet());
        return map.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
