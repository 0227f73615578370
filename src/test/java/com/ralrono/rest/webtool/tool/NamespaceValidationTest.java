/*
 * Runs WriteItemsCommand's namespace check, and in some cases the command itself, with a per-case
 * folder named ont-<ns> put on the thread's context class loader. setUp compiles Vocabulary
 * sources once into a shared classes folder. ontology copies one namespace's compiled classes into
 * a fresh case folder, optionally adds a Turtle schema, and wraps the folder in a URLClassLoader.
 * validate and run swap the context class loader only for their call and restore it in finally, so
 * one case's loader never reaches the next. Failures are told apart by the code of the
 * WhereoilException the check throws, NS_01 to NS_05.
 */
package com.ralrono.rest.webtool.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.ralrono.dataservice.query.Query;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.tool.log.impl.LogReporter;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.tool.ExampleTool;
import example.tool.WrsData;
import example.tool.WriteItemsCommand;

/**
 * The namespace check run before a command (job A10): the local ontology schemas read by
 * JenaRdfSchemaReader (kmeta ships with the main code) against the WRS stand-in's schema. Only
 * an ontology whose classes come from a location named after it is compared class by class, as a
 * jar "ont-example-....jar" would be: each case puts a Vocabulary class and its Turtle schema in
 * such a folder and runs the check with that folder on the context class loader.
 */
class NamespaceValidationTest extends WrsTestBase {

    /**
     * A shared Turtle header; each schema text appends its declarations to it.
     */
    private static final String PREFIXES = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
            + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
            + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n";
    /** example:Item as the stand-in has it. */
    private static final String EXAMPLE = PREFIXES + "@prefix example: <http://www.ralrono.com/example#> .\n"
            + "example:Item a rdfs:Class ; rdfs:label \"Item\"@en .\n"
            + "example:name a rdf:Property ; rdfs:domain example:Item ; rdfs:range xsd:string .\n"
            + "example:count a rdf:Property ; rdfs:domain example:Item ; rdfs:range xsd:int .\n";

    /**
     * A static TempDir is created once for the class, shared by setUp and all cases; each case
     * works in its own subfolder of it.
     */
    @TempDir
    static Path dir;

    static WrsData data;
    static ExampleTool tool;

    @BeforeAll
    static void setUp() throws Exception {
        data = new WrsData(wrs);
        tool = new ExampleTool();
        tool.setServicesUrl(wrs.url());
        tool.setApplicationToken(WrsData.TOKEN);
        tool.setUsername("tool");
        tool.setPassword("tool");
        // The tool gets both its connection settings and a ready DataServiceRemote, logged in with
        // the same user and token.
        DataServiceRemote remote = new DataServiceRemote(wrs.url(), "tool", "tool");
        remote.setApplicationToken(WrsData.TOKEN);
        tool.setDataServiceRemote(remote);

        // Vocabulary classes that only the cases' class loaders see
        Path sources = dir.resolve("src");
        // For ns "other" this writes class VocabularyOther, with a nested class named other, into
        // package com.ralrono.ksearch.other.schema.
        for (String ns : new String[] {"example", "other"}) {
            String name = "Vocabulary" + Character.toUpperCase(ns.charAt(0)) + ns.substring(1);
            Path file = sources.resolve("com/ralrono/ksearch/" + ns + "/schema/" + name + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "package com.ralrono.ksearch." + ns + ".schema;\n"
                    + "public class " + name + " { public static class " + ns + " { } }\n");
        }
        // Compiles every written source into dir/classes with the system compiler; the null
        // streams mean System.in, out and err are used, and a zero result means the compilation
        // succeeded.
        try (Stream<Path> files = Files.walk(sources)) {
            String[] args = Stream.concat(Stream.of("-d", dir.resolve("classes").toString()),
                    files.filter(Files::isRegularFile).map(Path::toString)).toArray(String[]::new);
            assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, args)).isZero();
        }
    }

    @AfterAll
    static void tearDown() {
        tool.destroy();
    }

    @Test
    void anOntologyMatchingTheStandInPassesAndTheCommandRuns() throws Exception {
        // Clears the items first, so the count afterwards holds only what this run wrote.
        data.delete("example", new Query().clas("example:Item"));
        ClassLoader loader = ontology("pass", "example", EXAMPLE);
        assertThatCode(() -> validate(loader)).doesNotThrowAnyException();
        // RUNNING means the command went through; run's comment explains why it is not SUCCESS
        // here.
        assertThat(run(loader)).isEqualTo(ExecutionContext.State.RUNNING);
        // A run with empty CommandProperties is expected to write three items.
        assertThat(data.find("example", new Query().clas("example:Item"))).hasSize(3);
    }

    @Test
    void aTypeMismatchFailsTheCommandBeforeItWrites() throws Exception {
        data.delete("example", new Query().clas("example:Item"));
        // Changing count's range from xsd:int to xsd:long makes the local property type differ
        // from the server's, which is code NS_05.
        ClassLoader loader = ontology("ns05", "example", EXAMPLE.replace("xsd:int", "xsd:long"));
        assertThat(code(loader)).isEqualTo("NS_05");
        // FAILED together with the empty result on the next line shows that the check stops the
        // command before it writes anything.
        assertThat(run(loader)).isEqualTo(ExecutionContext.State.FAILED);
        assertThat(data.find("example", new Query().clas("example:Item"))).isEmpty();
    }

    @Test
    void eachMissingPieceHasItsCode() throws Exception {
        // no local schema declares the prefix
        assertThat(code(ontology("ns01", "other", null))).isEqualTo("NS_01");
        // the stand-in has no such namespace
        assertThat(code(ontology("ns02", "other", PREFIXES + "@prefix other: <http://www.ralrono.com/other#> .\n"
                + "other:Thing a rdfs:Class .\n"))).isEqualTo("NS_02");
        // Adding a class the server lacks to an otherwise matching schema gives NS_03.
        assertThat(code(ontology("ns03", "example", EXAMPLE + "example:Extra a rdfs:Class .\n"))).isEqualTo("NS_03");
        // Adding a property to Item that the server lacks gives NS_04.
        assertThat(code(ontology("ns04", "example", EXAMPLE
                + "example:colour a rdf:Property ; rdfs:domain example:Item ; rdfs:range xsd:string .\n"))).isEqualTo("NS_04");
    }

    /** A class loader with the Vocabulary class of ns (and its schema, when given) in a folder named after ns. */
    private static ClassLoader ontology(String caseName, String ns, String turtleOrNull) throws Exception {
        // The case name keeps each folder distinct; Files.copy throws FileAlreadyExistsException
        // when the target already exists, so reusing a folder would fail.
        Path folder = dir.resolve(caseName).resolve("ont-" + ns);
        Path classes = dir.resolve("classes");
        // Copies only the ns package, keeping the paths relative to classes, for example
        // com/ralrono/ksearch/example/schema/VocabularyExample.class, so the package layout still
        // matches.
        try (Stream<Path> files = Files.walk(classes.resolve("com/ralrono/ksearch/" + ns))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path copy = folder.resolve(classes.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
        // With null no schema folder is written, which is the NS_01 case.
        if (turtleOrNull != null) {
            Files.createDirectories(folder.resolve("schema"));
            Files.writeString(folder.resolve("schema/" + ns + ".ttl"), turtleOrNull);
        }
        // The test's own loader is the parent, so every other class still resolves and only the
        // case folder is added.
        return new URLClassLoader(new URL[] {folder.toUri().toURL()}, NamespaceValidationTest.class.getClassLoader());
    }

    private static void validate(ClassLoader loader) throws Exception {
        Thread thread = Thread.currentThread();
        // Saved so that the finally block puts the caller's loader back even when the check
        // throws.
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // A new command for each call, so no state carries over between cases.
            new WriteItemsCommand(tool).validateNamespaces();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static String code(ClassLoader loader) {
        // Returns the code of the WhereoilException that the check throws.
        return catchThrowableOfType(() -> validate(loader), WhereoilException.class).getCode();
    }

    /** The state a command run leaves (RUNNING when it went through: the helper makes that SUCCESS). */
    private static ExecutionContext.State run(ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // nanoTime gives each context a distinct name, and the start time is set before the
            // run.
            ExecutionContext context = new ExecutionContext("run-" + System.nanoTime());
            context.setStarted(new java.util.Date());
            return new WriteItemsCommand(tool).executeSync(new CommandProperties(), new LogReporter(NamespaceValidationTest.class), context)
                    .getState();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
