/*
 * Base for tools: subclasses register command suppliers, and the constructor builds a definition
 * map from them, checks the temp directory and starts a background loop that pushes execution logs
 * and command-execution records to the remote data service. flush and the loop share the
 * failed-record map through its own lock, and flush parks records there when a send fails so that
 * the loop can retry them. destroy sets a volatile flag that ends the loop. Version lookups read
 * an SCM revision from an ontology jar's manifest and the app version from an info endpoint.
 */
package com.ralrono.rest.webtool.tool;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.webtool.model.PropertyDefinition;
import com.ralrono.rest.webtool.tool.annotation.PropertyAnnotationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.actuate.info.InfoEndpoint;

public abstract class AbstractTool implements Tool, DisposableBean {

	static {
		// Runs once when the class loads, before any instance exists, so GeoTools sees
		// longitude-first (x/y) axis order for all later work.
		System.setProperty("org.geotools.referencing.forceXY", "true");
	}

	private final static Logger LOG = LoggerFactory.getLogger(AbstractTool.class);
	private String id;
	private String name;
	private String servicesUrl;
	private String applicationToken;
	private String username;
	private String password;
	/**
	 * Maps command id to supplier; getCommands calls each supplier again, so every call yields
	 * fresh command instances, and a second command with the same id replaces the first.
	 */
	private final Map<String, Supplier<AbstractCommand<? extends Tool>>> commands = new HashMap<>();
	/**
	 * Volatile so the background loop's thread sees the write made by destroy.
	 */
	private volatile boolean stopped = false;
	private DataServiceRemote dataServiceRemote;
	private Map<String, Command<? extends Tool>> commandDefinitions;
	/**
	 * Guards finishedButFailedWRS, which is written by flush and read and cleared by the
	 * background loop on another thread.
	 */
	private final Object finishedButFailedWRSLock = new Object();
	/**
	 * Keyed by entity type ("wrslog" or "wrstools"), holding records whose send failed in flush
	 * and which wait for the loop to resend them.
	 */
	private Map<String, Set<MetaDomain>> finishedButFailedWRS = new HashMap<>();
	/**
	 * Reset to 0 after any loop pass without an exception; it drives the retry backoff below.
	 */
	private AtomicInteger consecutiveFailures = new AtomicInteger();



	@Override
	public DataServiceRemote getDataServiceRemote() {
		return dataServiceRemote;
	}

	@Override
	public void setDataServiceRemote(DataServiceRemote dataServiceRemote) {
		this.dataServiceRemote = dataServiceRemote;
	}

	@Override
	public synchronized void flush(ExecutionContext executionContext) {
		LOG.info("Flushing " + executionContext.getCurrentCommand() + " " + executionContext.getState().name());
		Set<MetaDomain> logs = new HashSet<>(executionContext.getLogs());
		try {
			if (!logs.isEmpty()) {
				dataServiceRemote.registerEntities("wrslog", logs, true);
				executionContext.getLogs().removeAll(logs);
			}
			// send last update to CommandExecution
			dataServiceRemote.registerEntities("wrstools",
					Collections.singleton(executionContext.getCommandExecution()), true);
		} catch (WhereoilException e) {
			LOG.warn("Error while saving command execution and logs to WRS in flush", e);
			synchronized (finishedButFailedWRSLock) {
				finishedButFailedWRS.computeIfAbsent("wrslog", k -> new HashSet<>()).addAll(logs);
				finishedButFailedWRS.computeIfAbsent("wrstools", k -> new HashSet<>())
						.add(executionContext.getCommandExecution());
			}

		}
	}

	public void destroy() {
		stopped = true;
	}

	protected abstract void defineCommands();

	protected void addCommand(Supplier<AbstractCommand<? extends Tool>> command) {
		// Calls the supplier once only to read the id; that instance is discarded.
		commands.put(command.get().getId(), command);
	}

	protected void addCommands(Supplier<AbstractCommand<? extends Tool>>... listOfCommands) {
		for (Supplier<AbstractCommand<? extends Tool>> command : listOfCommands) {
			addCommand(command);
		}
	}

	public AbstractTool() {

		// Called from the constructor, so it runs before the subclass's own field initializers.
		defineCommands();
		this.commandDefinitions = commands.entrySet().stream()
				.map(e -> ImmutablePair.of(e.getKey(), e.getValue().get()))
				.collect(Collectors.toMap(ImmutablePair::getLeft, ImmutablePair::getRight));

		// Any failed check throws RuntimeException, so construction of the tool fails.
		Path tempDir = Paths.get(FileUtils.getTempDirectoryPath());
		if (!Files.exists(tempDir)) {
			try {
				Files.createDirectories(tempDir);
				if (!Files.exists(tempDir)) {
					throw new RuntimeException("java.io.tmpdir: " + tempDir + " is missing and can not be created");
				}
			} catch (Exception e) {
				throw new RuntimeException("java.io.tmpdir: " + tempDir + " is missing and can not be created", e);
			}

		}
		if (!Files.isDirectory(tempDir)) {
			throw new RuntimeException("java.io.tmpdir: " + tempDir + " is not a directory");
		}
		if (!Files.isReadable(tempDir)) {
			throw new RuntimeException("java.io.tmpdir: " + tempDir + " is not readable");
		}
		if (!Files.isWritable(tempDir)) {
			throw new RuntimeException("java.io.tmpdir: " + tempDir + " is not writable");
		}

		// runAsync with no executor runs on the common ForkJoinPool; the loop keeps going until
		// destroy sets stopped.
		CompletableFuture.runAsync(() -> {
			while (!stopped) {
				try {
					// Collect logs for active commands and send them to the server
					Set<ExecutionContext> eContexts = CommandLineToolHelper.getExecutionContexts();
					for (ExecutionContext executionContext : eContexts) {
						Set<MetaDomain> logs = new HashSet<>(executionContext.getLogs());
						if (!logs.isEmpty()) {
							// send log entries
							dataServiceRemote.registerEntities("wrslog", logs, true);
							executionContext.getLogs().removeAll(logs);
						}
						// The push is passed to resetChangedAfterAction; a send failure inside it
						// is only logged and does not count toward consecutiveFailures.
						if (executionContext.isChanged()) {
							// push the changed command execution
							executionContext.resetChangedAfterAction(() -> {
								// send last update to CommandExecution
								try {
									dataServiceRemote.registerEntities("wrstools",
											Collections.singleton(executionContext.getCommandExecution()), true);
								} catch (WhereoilException e) {
									LOG.warn("Error while saving command execution and logs to WRS. Will reattempt later...", e);
								}
							});
						}
					}
					synchronized (finishedButFailedWRSLock) {
						if (finishedButFailedWRS.values().stream().anyMatch(s -> !s.isEmpty())) {
							// re-attempt map contents
							LOG.info("We are reattempting to save as we had unsaved records in map");
							// getOrDefault hands back a throwaway empty set when the key is
							// absent. A "wrslog" failure is not caught here, so it reaches the
							// outer catch, leaves the set intact and counts as a failure.
							Set<MetaDomain> wrslog = finishedButFailedWRS.getOrDefault("wrslog",
									new HashSet<>());
							if (!wrslog.isEmpty()) {
								dataServiceRemote.registerEntities("wrslog", wrslog, true);
								wrslog.clear();
							}
							Set<MetaDomain> wrstools = finishedButFailedWRS.getOrDefault("wrstools",
									new HashSet<>());
							if (!wrstools.isEmpty()) {
								try {
									dataServiceRemote.registerEntities("wrstools", wrstools, true);
									// Cleared only once sent, so a failed send is retried next pass.
									wrstools.clear();
								} catch (WhereoilException e) {
									LOG.warn("Error while saving command execution and logs to WRS in finished state", e);
								}
							}
						}
					}
					// Reached only when the whole pass threw nothing; an error in the "wrstools"
					// retry alone is caught inside and does not block this reset.
					consecutiveFailures.set(0);
				} catch (WhereoilException | RuntimeException e) {
					LOG.warn("Error while saving command execution and logs to WRS. Will reattempt later...", e);
					consecutiveFailures.incrementAndGet();
				}
				try {
					// Backoff: up to 3 failures waits 2000 ms; at 4 it is 2000*4+4000 = 12000 ms,
					// at 10 it is 24000 ms, and from 14 on the 32000+ value is capped at 30000.
					int sleepTime = 2000;
					if (consecutiveFailures.get() > 3) {
						// we slow down the push rate
						sleepTime = sleepTime * consecutiveFailures.get() + 4000;
						// - as we don't want to stall out the queue for too long though
						if (sleepTime > 30000) {
							sleepTime = 30000;
						}
						LOG.warn("There have been " + consecutiveFailures.get()
								+ " consecutive failure to push records to WRS. Sleeping for " + sleepTime + " ms");
					}
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// an interrupt is ignored; the loop runs until the stopped flag is set
				}
			}
		});
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getServicesUrl() {
		return servicesUrl;
	}

	@Override
	public void setServicesUrl(String servicesUrl) {
		this.servicesUrl = servicesUrl;
	}

	@Override
	public String getApplicationToken() {
		return applicationToken;
	}

	@Override
	public void setApplicationToken(String applicationToken) {
		this.applicationToken = applicationToken;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Map<String, Command<? extends Tool>> getCommandDefinitions() {
		return this.commandDefinitions;
	}

	@Override
	public final Map<String, Command<? extends Tool>> getCommands() {
		return commands.entrySet().stream().map(e -> ImmutablePair.of(e.getKey(), e.getValue().get()))
				.collect(Collectors.toMap(ImmutablePair::getLeft, ImmutablePair::getRight));
	}

	@Override
	public final Set<PropertyDefinition> getPropertyDefinitions() {
		return PropertyAnnotationUtil.processAnnotations(this);
	}

	@Override
    public int getOntologyVersion() {
        // Uses the first classpath entry whose path contains separator + "ont-" + namespace; -1 if
        // none matches.
        String classpath = System.getProperty("java.class.path");
        String[] cpElements = classpath.split(System.getProperty("path.separator"));
        for (String cpElem : cpElements) {
            if (cpElem.contains(File.separator + "ont-" + getOntologyNamespace())) {
                return extractVersionFromJarFile(cpElem, getOntologyNamespace());
            }
        }
        return -1;
    }

    /**
     * Returns the integer after "SCM-Revision:" in META-INF/MANIFEST.MF, or -1 with no manifest or
     * no such line; a non-numeric value or an I/O error is rethrown as RuntimeException.
     */
    private int extractVersionFromJarFile(String cpElem, String namespace) {
        try (FileInputStream fis = new FileInputStream(cpElem); ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("META-INF/MANIFEST.MF".equals(entry.getName())) {
                    List<String> lines = IOUtils.readLines(zis);
                    for (String line : lines) {
                        if (line.startsWith("SCM-Revision:")) {
                            String revString = line.substring("SCM-Revision:".length()).trim();
                            return Integer.valueOf(revString);
                        }
                    }
                }
            }
            return -1;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getToolVersion() {
        // Null when no endpoint is available; otherwise the "app" entry must be a map that holds a
        // "version" key.
        InfoEndpoint infoEndpoint = InfoEndPointReference.getInfoEndPoint();
        if (infoEndpoint != null) {
            Map app = (Map) infoEndpoint.info().get("app");
            return app.get("version").toString();
        }
        return null;
    }

    @Override
	public boolean enableValidateNamespaces() {
		return true;
	}
}
