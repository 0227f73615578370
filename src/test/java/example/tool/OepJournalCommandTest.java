/*
 * Runs OepJournalCommand synchronously against an OepStub mounted under /oep/ on a fresh WrsStub
 * for each test, then reads the stored journal entities back and compares them with the
 * oep-journal.json resource. ExampleTool is set up by hand, without Spring, with the stub's URL,
 * token, login and a data service remote, and it is destroyed after each test. One test checks a
 * full scan field by field; the other passes a day count so that only entries from the newest
 * publication day are stored.
 */
package example.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.webtool.tool.CommandProperties;
import com.ralrono.rest.webtool.tool.ExecutionContext;
import com.ralrono.tool.log.impl.LogReporter;
import com.ralrono.util.KDateUtil;
import com.ralrono.util.RdfUrlUtil;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.oep.OepStub;
import stub.wrs.WrsStub;

/** The example tool's OEP command crawling the OEP stand-in into the WRS stand-in. */
class OepJournalCommandTest {

	private WrsStub wrs;
	private ExampleTool tool;

	@BeforeEach
	void start() throws Exception {
		// A new stub for each test, so entities stored in one test are not seen by the next.
		wrs = WrsStub.start(0, null);
		// The OEP stub shares the WRS stub's server, so one port serves both.
		wrs.server().createContext("/oep/", new OepStub());
		tool = new ExampleTool();
		tool.setServicesUrl(wrs.url());
		tool.setApplicationToken("stub-token");
		tool.setUsername("tool");
		tool.setPassword("tool");
		DataServiceRemote data = new DataServiceRemote(wrs.url(), "tool", "tool");
		data.setApplicationToken("stub-token");
		// The command stores through this remote, and run() reads the results back through it.
		tool.setDataServiceRemote(data);
	}

	@AfterEach
	void stop() {
		// The tool is destroyed before the server it talks to stops.
		tool.destroy();
		wrs.stop();
	}

	@Test
	void fullScanStoresEveryDocumentAndSkipsTheRemovedOne() throws Exception {
		Map<String, MetaDomain> stored = run(new OepJournalCommand(tool));

		// Entries with a removed field are left out; everything else must have been stored, and
		// nothing more.
		List<Map<String, Object>> documents = journal().stream().filter(e -> e.get("removed") == null).collect(Collectors.toList());
		assertEquals(documents.size(), stored.size());
		for (Map<String, Object> e : documents) {
			MetaDomain d = stored.get(uri(e));
			assertEquals(e.get("Dokumenttittel"), d.getStringProperty("example:DocumentTitle"));
			assertEquals(e.get("Sak"), d.getStringProperty("example:Content"));
			// Both dates are parsed with KDateUtil and compared with the stored date properties.
			assertEquals(KDateUtil.parseDate((String) e.get("Journaldato")), d.getProperty("example:RegistryDate"));
			assertEquals(KDateUtil.parseDate((String) e.get("Publisert i OEP")), d.getProperty("kmeta:LastModified"));
		}
	}

	@Test
	void updateModeStopsAtTheFirstDocumentOlderThanThePeriod() throws Exception {
		// The cutoff is the day before the newest entry's: only the entries of that day are new.
		LocalDate newest = journal().stream().map(OepJournalCommandTest::published).max(LocalDate::compareTo).get();
		// If the newest entry was published 5 days before today, days is 6, putting the cutoff on
		// the day before the newest entry.
		int days = (int) ChronoUnit.DAYS.between(newest.minusDays(1), LocalDate.now());

		Map<String, MetaDomain> stored = run(new OepJournalCommand(tool, days));

		assertEquals(journal().stream().filter(e -> published(e).equals(newest)).map(OepJournalCommandTest::uri)
				.collect(Collectors.toSet()), Set.copyOf(stored.keySet()));
	}

	private Map<String, MetaDomain> run(OepJournalCommand command) throws Exception {
		// oep.url points the command at the OEP stub's search path on the stub's port.
		command.injectCommandProperties(Collections.singletonMap("oep.url", "http://localhost:" + wrs.port() + "/oep/search"));
		// executeSync returns the context, which must still report RUNNING after the synchronous
		// call.
		ExecutionContext context = command.executeSync(new CommandProperties(), new LogReporter(getClass()), new ExecutionContext("run"));
		assertEquals(ExecutionContext.State.RUNNING, context.getState());
		// One page of 100: entities beyond the first 100 would not be read back.
		SearchRequest request = new SearchRequest(new Query().clas(OepJournalCommand.JOURNAL_CLASS)).setPagination(new Pagination(0, 100));
		// Keyed by URI; toMap throws on a duplicate URI.
		return tool.getDataServiceRemote().search("example", request).getEntities().stream()
				.collect(Collectors.toMap(MetaDomain::getUri, d -> d));
	}

	private static List<Map<String, Object>> journal() throws Exception {
		// The same classpath resource the tests compare against, read beside OepStub.
		try (InputStream in = OepStub.class.getResourceAsStream("/oep-journal.json")) {
			return new ObjectMapper().readValue(in, new TypeReference<List<Map<String, Object>>>() {});
		}
	}

	private static String uri(Map<String, Object> entry) {
		// Builds the URI from the journal class and journalPostId, so it can be compared with the
		// stored entities' URIs.
		return RdfUrlUtil.createURI(OepJournalCommand.JOURNAL_CLASS, (String) entry.get("journalPostId"));
	}

	private static LocalDate published(Map<String, Object> entry) {
		// Publication dates are in day.month.year form.
		return LocalDate.parse((String) entry.get("Publisert i OEP"), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}
}
