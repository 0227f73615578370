/*
 * Drives three settings clients against the test server, each through validate, save, read and
 * remove. Role service settings are keyed by a name, and when hidden is requested the password
 * comes back masked while the other keys stay readable. Data settings are keyed by ontology, and
 * the directory checks report path, existence and index presence for a temporary folder.
 * Validation settings save property rules and class flags, then read them back per class, for all
 * classes with or without property rules, and per namespace.
 */
package com.ralrono.rest.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.rest.OtherServicesTestBase;
import com.ralrono.rest.data.validation.MetaClassEditSettings;
import com.ralrono.rest.data.validation.PropertyEditSettings;
import com.ralrono.rest.exception.WhereoilException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** B18 (RoleServiceSettingsServiceRemote), B19 (DataSettingsServiceRemote), B20 (ValidationSettingsServiceRemote). */
class SettingsServicesTest extends OtherServicesTestBase {

    /**
     * Builds Properties from alternating key and value arguments. The loop needs i + 1 < length,
     * so a trailing key without a value is dropped: props("a", "1", "b") holds only a=1.
     */
    private static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i + 1 < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    @Test
    void roleServiceSettings() throws Exception {
        RoleServiceSettingsServiceRemote roles = client(new RoleServiceSettingsServiceRemote(url));
        Properties ldap = props("url", "ldap://ldap.example.org:389", "user", "cn=admin", "password", "secret");
        roles.validateRoleServiceSettings(ldap);
        // A url without a scheme fails validation.
        assertThrows(WhereoilException.class, () -> roles.validateRoleServiceSettings(props("url", "no/scheme")));

        roles.saveRoleServiceSettings(ldap, "ldap-main");
        assertEquals(Set.of("ldap-main"), roles.getRoleServiceNames());
        // With false the settings come back exactly as saved, password included. With true only
        // the password is masked.
        assertEquals(ldap, roles.getRoleServiceSettings("ldap-main", false));
        Properties hidden = roles.getRoleServiceSettings("ldap-main", true);
        assertEquals("cn=admin", hidden.getProperty("user"));
        assertEquals("********", hidden.getProperty("password"));

        roles.removeRoleServiceSettings("ldap-main");
        // After removal the name list is empty rather than null.
        assertEquals(Set.of(), roles.getRoleServiceNames());
    }

    @Test
    void dataSettings(@TempDir Path dir) throws Exception {
        DataSettingsServiceRemote data = client(new DataSettingsServiceRemote(url));
        // Exactly the four ontologies the server is set up with; any extra one fails the equality.
        assertEquals(Set.of("kmeta", "wrstools", "wrslog", "example"), data.getRegisteredOntologies());

        Properties index = props("index.number_of_shards", "2", "index.number_of_replicas", "0");
        data.validateIndexSettings(index, "example");
        Properties wrong = props("index.number_of_shards", "two");
        // A non-numeric shard count fails validation.
        assertThrows(WhereoilException.class, () -> data.validateIndexSettings(wrong, "example"));
        data.saveDataSettings(index, "example");
        assertEquals(index, data.getDataSettings("example"));
        data.removeDataSettings("example");
        // Reading settings that were removed gives an empty Properties, not null.
        assertTrue(data.getDataSettings("example").isEmpty());

        // A fresh temporary folder exists but holds no index.
        DirectoryState state = data.getDirectoryState(dir.toString());
        assertEquals(dir.toString(), state.getDirePath());
        assertTrue(state.isDirectoryExists());
        assertFalse(state.isIndexExists());
        // A file named segments_1 in the folder is enough for the directory to report an index.
        Files.writeString(dir.resolve("segments_1"), "x");
        assertTrue(data.getDirectoryState(dir.toString()).isIndexExists());
        assertFalse(data.getDirectoryState(dir.resolve("missing").toString()).isDirectoryExists());
        // The name contains a space, '#', '&', '=' and '%', which all have meanings in URLs. The
        // path must still come back unchanged and be found, so the request has to carry it intact.
        Path odd = Files.createDirectory(dir.resolve("a b#1&c=50%"));
        assertEquals(odd.toString(), data.getDirectoryState(odd.toString()).getDirePath());
        assertTrue(data.getDirectoryState(odd.toString()).isDirectoryExists());
    }

    @Test
    void validationSettings() throws Exception {
        ValidationSettingsServiceRemote settings = client(new ValidationSettingsServiceRemote(url));
        PropertyEditSettings name = new PropertyEditSettings();
        name.setMetaClassName("example:Item");
        name.setMetaPropertyName("example:name");
        name.setValidationExpression("[a-z]+");
        name.setUnique(true);
        // A property rule for example:Item is what gives example:Item an entry in the class
        // settings read below.
        settings.saveEditSettings(name);
        MetaClassEditSettings resource = new MetaClassEditSettings("kmeta:Resource");
        resource.setDownloadable(true);
        settings.saveMetaClassEditSettings(Set.of(resource));

        Map<String, MetaClassEditSettings> all = byName(settings.getAllMetaClassEditSettings());
        assertEquals(Set.of("example:Item", "kmeta:Resource"), all.keySet());
        assertTrue(all.get("kmeta:Resource").isDownloadable());
        // The boolean overload decides whether property rules are included: true returns the one
        // saved rule, false returns the class with an empty list.
        assertEquals(1, byName(settings.getAllMetaClassEditSettings(true)).get("example:Item").getPropertySettings().size());
        assertTrue(byName(settings.getAllMetaClassEditSettings(false)).get("example:Item").getPropertySettings().isEmpty());

        MetaClassEditSettings item = settings.getMetaClassEditSettings("example:Item");
        assertEquals(List.of(name), item.getPropertySettings());
        // A class with no saved settings gives null.
        assertNull(settings.getMetaClassEditSettings("wrslog:Log"));
        // The namespace read returns only classes under that prefix, so example:Item is left out.
        assertEquals(Set.of("kmeta:Resource"), byName(settings.getNamespaceEditSettings("kmeta")).keySet());
    }

    private static Map<String, MetaClassEditSettings> byName(Set<MetaClassEditSettings> settings) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the server
        // returning one class twice also fails the test.
        return settings.stream().collect(Collectors.toMap(MetaClassEditSettings::getMetaClassName, Function.identity()));
    }
}
