/*
 * Checks server-side validation and dictionary lookup for example:Item. Before the tests, two
 * items are stored and two edit settings saved. example:tags takes a comma-separated list of red
 * and green, and example:name refers to the stored values of example:name itself. The tests expect
 * valid input to give no error map and invalid input to give one error list per bad property. They
 * also expect dictionaries to narrow to the stored entities that match a given constraint.
 */
package com.ralrono.rest.data.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.OtherServicesTestBase;
import com.ralrono.rest.settings.ValidationSettingsServiceRemote;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** B9: entity validation and dictionaries through ValidationServiceRemote. */
class ValidationServiceRemoteTest extends OtherServicesTestBase {

    /**
     * Set once in storeItemsAndSettings and shared by every test in the class.
     */
    private static ValidationServiceRemote validation;

    @BeforeAll
    static void storeItemsAndSettings() throws Exception {
        register(entity("v1", "example:name", "alpha", "example:count", 1),
                entity("v2", "example:name", "beta", "example:count", 2));
        // The settings must be saved before validating, since the tag list and the name dictionary
        // both come from them.
        ValidationSettingsServiceRemote settings = client(new ValidationSettingsServiceRemote(url));
        settings.saveEditSettings(edit("example:tags", EditDataType.COMMA_SEPARATED, "values", "red,green"));
        settings.saveEditSettings(edit("example:name", EditDataType.REFERENCE_TYPE, "property", "example:name"));
        validation = client(new ValidationServiceRemote(url));
    }

    /**
     * Builds edit settings for one property of example:Item with a single edit parameter, e.g.
     * values=red,green for the comma-separated tags.
     */
    private static PropertyEditSettings edit(String property, EditDataType type, String param, String value) {
        PropertyEditSettings s = new PropertyEditSettings();
        s.setMetaClassName("example:Item");
        s.setMetaPropertyName(property);
        s.setEditDataType(type);
        s.addEditParameter(param, value);
        return s;
    }

    @Test
    void validEntityHasNoErrors() throws Exception {
        ValidationResult result = validation.validateEntities(Set.of(entity("v3", "example:name", "beta",
                "example:count", 7, "example:tags", List.of("red", "green"))));
        // A valid entity yields a null error map, not an empty one.
        assertNull(result.getErrors());
    }

    @Test
    void invalidEntityGetsErrorsPerProperty() throws Exception {
        MetaDomain bad = entity("v4", "example:count", "many", "example:colour", "blue", "example:tags", "blue");
        Map<String, List<ValidationError>> errors = validation.validateEntities(Set.of(bad)).getErrors();
        // count is not a number, colour is not a property of the class and blue is not an allowed
        // tag, so exactly these three keys appear. Leaving out example:name raises no error.
        assertEquals(Set.of("example:count", "example:colour", "example:tags"), errors.keySet());
        assertEquals("example:count", errors.get("example:count").get(0).getPropertyName());
        assertTrue(errors.get("example:colour").get(0).getErrorDescription().startsWith("Unknown property"));
    }

    @Test
    void resolvesDictionariesWithAndWithoutConstraint() throws Exception {
        Map<String, List<Object>> all = validation.getMetaPropertiesDictionaryResolved("example:Item");
        // tags resolves to its fixed list, and name resolves to the names of the stored items v1
        // and v2.
        assertEquals(Map.of("example:tags", List.of("red", "green"), "example:name", List.of("alpha", "beta")), all);

        MetaDomain countTwo = entity(null, "example:count", 2);
        // The constraint count 2 matches only v2, so only its name beta remains. Count 1 gives
        // alpha from v1.
        assertEquals(List.of("beta"),
                validation.getMetaPropertiesDictionaryResolved("example:Item", countTwo).get("example:name"));
        assertEquals(List.of("alpha"), validation.getMetaPropertyDictionaryResolved("example:Item", "example:name",
                entity(null, "example:count", 1)));
    }
}
