package com.ralrono.rest.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrono.rest.OtherServicesTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

/** B15: the languages registered in the server's configuration, through LanguageServiceRemote. */
class LanguageServiceRemoteTest extends OtherServicesTestBase {

    @Test
    void registeredLanguages() throws Exception {
        assertEquals(List.of("en", "no"), client(new LanguageServiceRemote(url)).getAllRegisteredFromConf());
    }
}
