/*
 * Fetches one document page over HTTP and turns its labelled table into a MetaDomain. The
 * constructor maps each Norwegian row header to a property in the metaclass's namespace, with
 * "Publisert i OEP" going to kmeta:LastModified. parse matches each row's header against that map
 * and stores the first data cell as a date or as unescaped text. It then takes the journalPostId
 * element's value as the id part of the entity URI. Any failure during fetch or parsing is logged
 * and surfaces as a ParserException, which OepCommand catches per document.
 */
package com.ralrono.rest.webtool.tool.common.oep.parser;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.remote.HttpClientProvider;
import com.ralrono.util.HtmlUtil;
import com.ralrono.util.KDateUtil;
import com.ralrono.util.RdfUrlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class DocumentParser {

	private final static Log log = LogFactory.getLog(DocumentParser.class);

	/**
	 * Row header label to property name; rows whose header is not a key here are ignored.
	 */
	private Map<String, String> fields = new HashMap<String, String>();
	/**
	 * Properties listed here are stored as parsed dates instead of strings.
	 */
	private Set<String> dateFields = new HashSet<String>();
	
	private final String klassName;
	private final String dataSource;
	
	public DocumentParser(final String klassName, final String dataSource) {
		this.klassName = klassName;
		this.dataSource = dataSource;
		
		// For klassName "abc:Case" the namespace is "abc", giving keys like abc:DocumentTitle; a
		// name without a colon is used whole.
		String ns = klassName.split(":")[0];
		fields.put("Sak", ns + ":Content");
		fields.put("Dokumenttittel", ns + ":DocumentTitle");
		fields.put("Saksnummer", ns + ":DocumentRegistrationNumber");
		fields.put("Dokumentnummer", ns + ":DocumentNumber");
		fields.put("Dokumenttype", ns + ":DocumentType");
		fields.put("Avsender", ns + ":Sender");
		fields.put("Mottaker", ns + ":Receiver");
		fields.put("Dokumentdato", ns + ":DocumentCreationDate");
		fields.put("Journaldato", ns + ":RegistryDate");
		fields.put("Unntaksgrunnlag dokument", ns + ":ParagraphReference");
		fields.put("Arkivkode", ns + ":ArchivalCode");
        fields.put("Publisert i OEP", "kmeta:LastModified");
		
		dateFields.add(ns + ":DocumentCreationDate");
        dateFields.add(ns + ":RegistryDate");
        dateFields.add("kmeta:LastModified");
	}

	public MetaDomain parse(String url) throws ParserException {
		
		// The language parameter is appended with '&', so the given URL must already carry a query
		// string.
		HttpGet httpGet = new HttpGet(url + "&lang=nb");
		httpGet.addHeader("Accept-Language", "en-US,en;q=0.8,fr-FR;q=0.6,fr;q=0.4,es;q=0.2,nb;q=0.2");
		
		try (
			CloseableHttpResponse resp = HttpClientProvider.getInstance().execute(httpGet);		
		){
			InputStream is = resp.getEntity().getContent();		
			String html = HtmlUtil.unescape(IOUtils.toString(is));
			
			Parser parser = new Parser(html);
			parser.setEncoding("utf-8");
			
			NodeList nodes = parser.extractAllNodesThatMatch(new HasAttributeFilter("class", "defaultTable"));
			// Exactly one table with class defaultTable is accepted; none or several means a wrong
			// page.
			if (nodes.size()!=1) {
				throw new ParserException("Wrong page format. Can't found table with document");
			}
			TableTag tableTag = (TableTag) nodes.elementAt(0);
			MetaDomain domain = new MetaDomain();
			
			for (TableRow tableRow : tableTag.getRows()) {
				String name = name(tableRow);
				if (fields.containsKey(name)) {
					String property = fields.get(name);
					String value = text(tableRow);
					// A blank value cell gives null from text(), which leaves the property unset.
					if (value != null) {
						if (dateFields.contains(property)) {
							domain.setProperty(property, KDateUtil.parseDate(value));
						} else {							
							domain.setProperty(property, StringEscapeUtils.unescapeHtml(value));
						}
					}
				}
			}
			
			// Reset lets the same parser scan the document again from the start for the id
			// element.
			parser.reset();
			
			nodes = 
				parser.extractAllNodesThatMatch(new HasAttributeFilter("name", "journalPostId"));
			
			Tag tag = (Tag) nodes.elementAt(0); 
			
			domain.setType(klassName);
			domain.setProperty("kmeta:Datasource", dataSource);
            // The stored path is the URL as given, without the appended language parameter.
            domain.setProperty("kmeta:ResourcePath", url);

			domain.setUri(RdfUrlUtil.createURI(klassName, tag.getAttribute("value")));
			
			return domain;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ParserException(e);
		}		
	}
	/**
	 * Inner HTML of the row's first data cell, trimmed, or null when blank.
	 */
	private static String text (TableRow tableRow) {
		return StringUtils.trimToNull(tableRow.getColumns()[0].getChildrenHTML());
	}
	/**
	 * Inner HTML of the row's first header cell, trimmed, so it can match the keys of fields.
	 */
	private static String name (TableRow tableRow) {
		return StringUtils.trimToNull(tableRow.getHeaders()[0].getChildrenHTML());
	}
		
}
