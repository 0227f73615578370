/*
 * Base class for tool commands that holds the shared run sequence. executeSync marks the context
 * running, optionally checks that local vocabulary classes match the namespaces held by the remote
 * schema service, calls the subclass's execute, flushes every buffered data service it handed out
 * and always ends with releaseResources. Failures and interruptions become context states instead
 * of being thrown. Property definitions, the schema service client and one buffered data service
 * per namespace are created lazily and kept for the command's lifetime, and ids and command
 * definitions derive from getName.
 */
package com.ralrono.rest.webtool.tool;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.reflect.ClassPath;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.ksearch.core.schema.JenaRdfSchemaReader;
import com.ralrono.rest.data.BufferedDataService;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.schema.SchemaServiceRemote;
import com.ralrono.rest.webtool.model.OntologyInfo;
import com.ralrono.rest.webtool.model.PropertyDefinition;
import com.ralrono.rest.webtool.tool.annotation.PropertyAnnotationUtil;
import com.ralrono.rest.webtool.tool.common.ToolExceptionCode;
import com.ralrono.rest.webtool.tool.exceptions.InterruptionException;
import com.ralrono.rest.webtool.tool.exceptions.ValidationException;
import com.ralrono.rest.webtool.tool.utils.CommandPropertiesUtil;
import com.ralrono.tool.log.Reporter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing abstract template command with reflection properties
 *
 */
public abstract class AbstractCommand<T extends Tool> implements Command<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCommand.class);

    /**
     * Filled on first call by scanning this command's annotations and returned unchanged
     * afterwards.
     */
    private Set<PropertyDefinition> propertyDefinitions = null;

    private final T tool;
    /**
     * One buffer per namespace, created on demand by getBufferedDataService and flushed by
     * executeSync only after execute returns normally.
     */
    private Map<String, BufferedDataService> dataServices = new ConcurrentHashMap<>();
    private SchemaServiceRemote schemaService;


    public AbstractCommand(T tool) {
        this.tool = tool;
    }

    @Override
    public T getTool() {
        return tool;
    }

    @Override
    public String getId() {
        return getName();
    }

    @Override
    public Set<PropertyDefinition> getPropertyDefinitions() {
        if (propertyDefinitions == null) {
            propertyDefinitions = PropertyAnnotationUtil.processAnnotations(this);
        }
        return propertyDefinitions;
    }

    @Override
    public void injectCommandProperties(Map<String, String> properties) throws ValidationException {
        try {
            // A failure of any exception type while injecting is wrapped as a ValidationException.
            CommandPropertiesUtil.injectCommandProperties(this, properties);
        } catch (Exception e) {
            throw new ValidationException(e);
        }
    }

    /**
     * No checks by default; subclasses override this to reject property maps.
     */
    @Override
    public void validateCommandProperties(Map<String, String> properties) throws ValidationException {
    }

    @Override
    public ExecutionContext executeSync(final CommandProperties properties, final Reporter reporter, ExecutionContext executionContext)  {
        try {
            // Namespace validation runs after the state is set to RUNNING, so a mismatch leaves
            // the context marked FAILED.
            executionContext.setState(ExecutionContext.State.RUNNING);
            if (getTool().enableValidateNamespaces()) {
                validateNamespaces();
            }

            execute(properties, reporter, executionContext);
            // Buffers are flushed only on normal completion; on interruption or failure their
            // pending content is not flushed here.
            for (BufferedDataService bufferedDataService : dataServices.values()) {
                bufferedDataService.flush();
            }
        } catch (InterruptionException e) {
            executionContext.setState(ExecutionContext.State.INTERRUPTED);
            return executionContext;
        } catch (Throwable e) {
            executionContext.setState(ExecutionContext.State.FAILED);
            LOG.error("An error occurred", e);
            return executionContext;
        } finally {
            // Runs on every path, including the early returns above.
            releaseResources();
        }

        return executionContext;
    }

    /**
     * Looks up class constructors and inner classes of classes marked with "Vocabulary" prefix&"schema" package
     * in class path for getting a correct ontology namespace name. Validates it against WRS schema.
     */
    protected void validateNamespaces() throws Exception {
        // Only top-level "Vocabulary" classes in a com.ralrono.ksearch package ending in ".schema"
        // are checked.
        List<ClassPath.ClassInfo> ontologyList = ClassPath.from(Thread.currentThread().getContextClassLoader())
            .getTopLevelClasses()
            .stream()
            .filter(info -> info.getSimpleName().startsWith("Vocabulary")
                && info.getPackageName().startsWith("com.ralrono.ksearch")
                && info.getPackageName().endsWith(".schema") )
            .collect(Collectors.toList());

        // Keys are the lower-cased text after vocabulary, so a class VocabularyGeo becomes geo;
        // two classes with the same key make toMap throw, which executeSync reports as FAILED.
        Map<String, OntologyInfo> ontologyMap = ontologyList.stream()
            .map(info -> new OntologyInfo(StringUtils.substringAfter(info.getSimpleName().toLowerCase(),
                "vocabulary"), info))
            .collect(Collectors.toMap(ontology -> ontology.getOntologyName(), ontology -> ontology));

        // uniqueIndex throws if the server returns two namespaces with the same name.
        ImmutableMap<String, Namespace> namespaceIndex = Maps.uniqueIndex(getSchemaService().getAll(), ns -> ns.getName());
        // Supplies the local prefixes and classes that are compared against the server's copy.
        JenaRdfSchemaReader jenaRdfSchemaReader = new JenaRdfSchemaReader();
        String mainOntology = getTool().getOntologyNamespace();
        for (OntologyInfo oi : ontologyMap.values()) {
            String localNsName = oi.resolveNamespaceName();
            String localNsNameWithColon = localNsName + ":";
            ClassPath.ClassInfo nsInfo = oi.getClassInfo();
            // resourceLocation decides which ontologies are checked below, while the jar base name
            // appears only in error messages.
            String resourceLocation = nsInfo.load().getProtectionDomain().getCodeSource().getLocation().getPath();
            String jarFileName = FilenameUtils.getBaseName(resourceLocation);

            // An ontology whose resolved name is not a known local prefix fails the whole
            // validation, even if the next check would have skipped its jar.
            if (!jenaRdfSchemaReader.getNsPrefixes().contains(localNsName)) {
                throw WhereoilException.createException(ToolExceptionCode.NS_01, "Tool was unable to identify corresponding local .jar resource for '"
                    + localNsName + "' namespace. Required: " + jarFileName);
            }
            // verify only local namespace from current active .jar being processed
            if (!resourceLocation.toLowerCase().contains(localNsName)) {
                continue;
            }
            // if main ontology was suffixed - use its name for verification
            String prefixLocalNs = localNsName + "_";
            // Example: local namespace geo with tool ontology geo_test checks the server's
            // geo_test namespace; with tool ontology other it checks geo.
            boolean isSuffixedMainOntology = StringUtils.isNotBlank(mainOntology) && mainOntology.startsWith(prefixLocalNs);
            String wrsNsName = isSuffixedMainOntology ? mainOntology : localNsName;
            if (!namespaceIndex.containsKey(wrsNsName)) {
                throw WhereoilException.createException(ToolExceptionCode.NS_02, "Whereoil Rest Server does not have '" + wrsNsName + "' uploaded.\n" +
                    "Tool requires " + jarFileName + " to be loaded" + (isSuffixedMainOntology ? " with a suffix" : "") + ".");
            }
            // if Namespace was found - validate it against Whereoil Rest Server
            Namespace wrsNs = namespaceIndex.get(wrsNsName);
            ImmutableMap<String, MetaClass> metaClassIndex = Maps.uniqueIndex(wrsNs.getClasses(), mc -> mc.getName());

            for (MetaClass metaClass : jenaRdfSchemaReader.getAllClassesByNameSpace(localNsName)) {
                if (!metaClass.getName().startsWith(localNsNameWithColon)) { // skip imported namespaces MetaClasses
                    continue;
                }
                // Local names are rewritten to the server prefix before lookup, so in the suffixed
                // case geo:Well is searched as geo_test:Well.
                String wrsMetaClassName = processNsPrefix(metaClass.getName(), localNsName, wrsNsName, isSuffixedMainOntology);
                MetaClass wrsMetaClass = metaClassIndex.get(wrsMetaClassName);
                if (wrsMetaClass == null) {
                    throw WhereoilException.createException(ToolExceptionCode.NS_03, "Whereoil Rest Server '" + wrsNsName + "' namespace does not contain the local '" + wrsMetaClassName + "' MetaClass. \n" +
                        "Tool requires " + jarFileName + " to be loaded in Whereoil Rest Server");
                }
                // get propertyIndex within WRS for faster properties validation of MetaClass
                Map<String, MetaProperty> wrsMetaProperties = wrsMetaClass.getPropertiesMap();
                for (MetaProperty metaProperty : metaClass.getMetaProperties()) {
                    if (!metaProperty.getName().startsWith(localNsNameWithColon)) { // skip imported namespaces MetaProperties
                        continue;
                    }
                    String wrsPropertyName = processNsPrefix(metaProperty.getName(), localNsName, wrsNsName, isSuffixedMainOntology);
                    MetaProperty wrsMetaProperty = wrsMetaProperties.get(wrsPropertyName);
                    if (wrsMetaProperty == null) {
                        throw WhereoilException.createException(ToolExceptionCode.NS_04, "Whereoil Rest Server '" + wrsMetaClassName + "' MetaClass in '" +
                            wrsNsName + "' namespace does not contain the local '" + wrsPropertyName + "' MetaProperty.\n" +
                            "Tool requires " + jarFileName + " to be loaded in Whereoil Rest Server");
                    }
                    // Property types are compared by type name only.
                    if (!metaProperty.getType().getName().equals(wrsMetaProperty.getType().getName())) {
                        throw WhereoilException.createException(ToolExceptionCode.NS_05, "Whereoil Rest Server '" + wrsPropertyName + "' MetaProperty in '" +
                            wrsMetaClassName + "' MetaClass in '" + wrsNsName + "' namespace does not have a matching " +
                            "data type of: '" + metaProperty.getType().getName() + "' with the local property.\n" +
                            "Tool requires " + jarFileName + " to be loaded in Whereoil Rest Server");
                    }

                }
            }
        }
    }

    /**
     * Replaces everything before the first colon with the remote prefix when the namespace is
     * suffixed and the name starts with the local prefix; otherwise the name is returned as is.
     */
    private String processNsPrefix(String localName, String localNsPrefix, String remoteNsPrefix, boolean isSuffixed) {
        if (isSuffixed && localName.startsWith(localNsPrefix)) {
            return remoteNsPrefix + ":" + StringUtils.substringAfter(localName, ":");
        }
        return localName;
    }

    /**
     * Subclass work for one run; anything it throws except InterruptionException is reported as
     * FAILED by executeSync.
     */
    protected abstract void execute(final CommandProperties properties, final Reporter reporter,
        ExecutionContext executionContext) throws Exception;

    /**
     * Final so the definition always follows getId, which subclasses such as crawling commands
     * change.
     */
    @Override
    public final CommandDefinition getCommandDefinition() {
        return new CommandDefinition(getId(), getName(), getDescription());
    }

    /**
     * computeIfAbsent creates at most one buffer per namespace even with concurrent callers;
     * ConcurrentHashMap rejects a null namespace with a NullPointerException.
     */
    protected BufferedDataService getBufferedDataService(String namespace) {
        return dataServices.computeIfAbsent(namespace, ns -> new BufferedDataService(getDataService(), ns));
    }

    /**
     * Uses the same cache keyed by the tool's ontology namespace, so it shares a buffer with the
     * one-argument version called with that name.
     */
    protected BufferedDataService getBufferedDataService() {
        return dataServices.computeIfAbsent(getTool().getOntologyNamespace(), ns -> new BufferedDataService(getDataService(), ns));
    }

    public DataServiceRemote getDataService() {
        return getTool().getDataServiceRemote();
    }

    /**
     * Created on first use; the authentication ticket is copied only if the tool has a data
     * service at that moment, and it is not refreshed afterwards.
     */
    public SchemaServiceRemote getSchemaService() {
        if (schemaService == null) {
            schemaService = new SchemaServiceRemote(tool.getServicesUrl(), tool.getUsername(), tool.getPassword());
            schemaService.setApplicationToken(tool.getApplicationToken());
            if (tool.getDataServiceRemote() != null) {
                schemaService.setAuthenticationTicket(tool.getDataServiceRemote().getAuthenticationTicket());
            }
        }
        return schemaService;
    }

    /**
     * No-op hook that executeSync calls from its finally block.
     */
    @Override
    public void releaseResources() {}

}
