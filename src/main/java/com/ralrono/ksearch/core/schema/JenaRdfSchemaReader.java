/*
 * The constructor scans the context class loader's resources once and parses every matching Turtle
 * file into a single shared model. All later calls only query that model. getAllClassesByNameSpace
 * turns a prefix into its namespace URI, keeps the rdfs:Class subjects in that namespace, and
 * builds a MetaClass for each one with its labels, parents and domain properties. Prefixes
 * declared in several files merge into the model's one prefix map.
 */
package com.ralrono.ksearch.core.schema;

import com.google.common.reflect.ClassPath;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.schema.vocabulary.DataType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * Reads the RDF schemas (Turtle files under schema/) on the classpath into one model: classes are
 * the rdfs:Class resources, their properties the rdf:Property resources whose rdfs:domain they
 * are, typed by the local name of the rdfs:range. Names are "prefix:LocalName".
 */
public class JenaRdfSchemaReader {

	private final Model model = ModelFactory.createDefaultModel();

	public JenaRdfSchemaReader() throws IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (ClassPath.ResourceInfo info : ClassPath.from(loader).getResources()) {
			// "schema/kmeta.ttl" matches, while "other/schema/x.ttl" does not, because the name
			// must begin with "schema/".
			if (info.getResourceName().startsWith("schema/") && info.getResourceName().endsWith(".ttl")) {
				try (InputStream in = info.url().openStream()) {
					// Every file is read into the same model, so triples from different files
					// about one class combine.
					RDFDataMgr.read(model, in, Lang.TURTLE);
				}
			}
		}
	}

	public Set<String> getNsPrefixes() {
		return model.getNsPrefixMap().keySet();
	}

	public List<MetaClass> getAllClassesByNameSpace(String prefix) {
		// An unknown prefix gives null and therefore an empty list.
		String nsUri = model.getNsPrefixURI(prefix);
		List<MetaClass> classes = new ArrayList<>();
		if (nsUri == null) {
			return classes;
		}
		for (Resource klass : model.listSubjectsWithProperty(RDF.type, RDFS.Class).toList()) {
			// The namespace must match exactly; resources without a URI namespace are skipped.
			if (!nsUri.equals(klass.getNameSpace())) {
				continue;
			}
			MetaClass metaClass = new MetaClass();
			// shortForm gives "prefix:Local" when a prefix covers the URI, otherwise the full URI.
			metaClass.setName(model.shortForm(klass.getURI()));
			// Labels are keyed by language tag, and a later label with the same tag replaces an
			// earlier one.
			klass.listProperties(RDFS.label).forEachRemaining(l -> metaClass.setLabel(l.getLanguage(), l.getString()));
			klass.listProperties(RDFS.subClassOf).forEachRemaining(p -> metaClass.addParentClass(model.shortForm(p.getResource().getURI())));
			for (Resource property : model.listSubjectsWithProperty(RDFS.domain, klass).toList()) {
				MetaProperty metaProperty = new MetaProperty();
				metaProperty.setName(model.shortForm(property.getURI()));
				// Only one rdfs:range statement is read. Without one, the property's type stays
				// null.
				Statement range = property.getProperty(RDFS.range);
				if (range != null) {
					Resource type = range.getResource();
					// The type keeps just the range's local name and namespace.
					metaProperty.setType(new DataType(type.getLocalName(), type.getNameSpace()));
				}
				property.listProperties(RDFS.label).forEachRemaining(l -> metaProperty.setLabel(l.getLanguage(), l.getString()));
				metaClass.addProperty(metaProperty);
			}
			classes.add(metaClass);
		}
		return classes;
	}
}
