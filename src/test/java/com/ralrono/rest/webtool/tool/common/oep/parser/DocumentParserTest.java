/*
 * Starts the OEP stub on a free port and checks that DocumentParser rejects a search list page
 * with a ParserException.
 */
package com.ralrono.rest.webtool.tool.common.oep.parser;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.htmlparser.util.ParserException;
import org.junit.jupiter.api.Test;

import stub.oep.OepStub;

class DocumentParserTest {

	@Test
	void aPageThatIsNotADocumentPageFails() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from getAddress.
		HttpServer oep = OepStub.start(0);
		try {
			String listPage = "http://localhost:" + oep.getAddress().getPort() + "/oep/search?page=1";
			assertThrows(ParserException.class, () -> new DocumentParser("example:OepJournal", "http://oep.no/").parse(listPage));
		} finally {
			// stop(0) shuts the stub down without waiting for open exchanges.
			oep.stop(0);
		}
	}
}
