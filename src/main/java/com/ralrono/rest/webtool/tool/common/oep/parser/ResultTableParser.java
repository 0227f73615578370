/*
 * Reads one page of search results, recording the link to the following page and the document
 * links in the results table. OepCommand reads both through the getters after each parse call.
 * Each parse starts from a fresh state, so the getters reflect only the most recent page.
 */
package com.ralrono.rest.webtool.tool.common.oep.parser;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Parser;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class ResultTableParser {
	private static final Log log = LogFactory.getLog(ResultTableParser.class);
	
	/**
	 * Stays null unless the page has exactly one non-blank "Neste side" link; null ends paging in
	 * OepCommand.
	 */
	private String nextUrl;
	private Set<String> urls;
	
	private void init() {
		nextUrl = null;
		// The set drops duplicate links and keeps the row order (newest first), which update mode
		// relies on to stop at the first older document.
		urls = new LinkedHashSet<String>();
	}

	public void parse(String url) throws ParserException {
		init();
		try {
			Parser parser = new Parser(url);
			parser.setEncoding("UTF-8");
			
			NodeList nodes = 
					parser.extractAllNodesThatMatch(new HasAttributeFilter("title", "Neste side"));
			
			if (nodes.size()==1) {				
				LinkTag link = (LinkTag) nodes.elementAt(0);
				nextUrl = StringUtils.trimToNull(link.getLink());
				if (nextUrl!=null) {
					// Replacing "&amp;" first turns encoded query separators into a plain '&'
					// before the remaining entities are unescaped.
					nextUrl = StringEscapeUtils.unescapeHtml(nextUrl.replace("&amp;", "&"));
				}
			}
			
			parser.reset();
			
			nodes = 
				parser.extractAllNodesThatMatch(new HasAttributeFilter("id", "content"));

			// The results table is the element with id content; any count other than one fails the
			// page.
			if (nodes.size()!=1) {
				throw new ParserException("Wrong page format. Can't find table content");
			}
			
			TableTag tableTag = (TableTag) nodes.elementAt(0); 
			
			boolean first = true;
			
			// the first row is the table header
			for (TableRow tableRow: tableTag.getRows()) {
				if (first) {
					first = false;
				} else {
					// The link is taken as the second child node of the second cell, so this
					// depends on that cell's exact markup.
					urls.add(((LinkTag) tableRow.getColumns()[1].getChild(1)).getLink());
				}
			}
			
		} catch (ParserException ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}
	
	public String getNextUrl() {
		return nextUrl;
	}

	public Set<String> getUrls() {
		return urls;
	}
}
