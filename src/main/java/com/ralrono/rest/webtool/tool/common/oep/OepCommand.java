/*
 * Crawls paged search results, fetches each listed document page and registers every parsed entity
 * with the buffered data service. A ResultTableParser reads one result page at a time and exposes
 * that page's document links and its next-page link. Each document link is handed to a
 * DocumentParser built from the metaclass and getDataSource(). In update mode, init computes a
 * cutoff and the crawl stops at the first document whose LastModified falls before it. In "all"
 * mode paging continues until no next link remains, and subclasses supply the start URL through
 * getUrl().
 */
package com.ralrono.rest.webtool.tool.common.oep;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.webtool.tool.AbstractCrawlingCommand;
import com.ralrono.rest.webtool.tool.CommandProperties;
import com.ralrono.rest.webtool.tool.ExecutionContext;
import com.ralrono.rest.webtool.tool.Tool;
import com.ralrono.rest.webtool.tool.common.oep.parser.DocumentParser;
import com.ralrono.rest.webtool.tool.common.oep.parser.ResultTableParser;
import com.ralrono.tool.log.Reporter;
import com.ralrono.util.KDateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.htmlparser.util.ParserException;

public abstract class OepCommand<T extends Tool> extends AbstractCrawlingCommand<T> {

	public static final String DEFAULT_DATASOURCE = "http://oep.no/";

    public static final String OEP_SCAN_MODE = "oep.scan.mode";
    public static final String SCAN_ALL = "all";
    public static final String SCAN_UPDATE = "update";

    /**
     * Cutoff instant; init sets it only in update mode, and execute reads it only when scanAll is
     * false.
     */
    private Calendar calendar;

    /**
     * Protected and non-final, so it can change before execute and init reads the value then, but
     * scanMode stays fixed from the constructor.
     */
    protected int updatePeriodDays = -1;
    private final String scanMode;

    public OepCommand(T tool, String metaClass) {
        this(tool, metaClass, -1);
    }

    public OepCommand(T tool, String metaClass, int updatePeriodDays) {
		super(tool, metaClass);
        this.scanMode = updatePeriodDays == -1 ? SCAN_ALL : SCAN_UPDATE;
        this.updatePeriodDays = updatePeriodDays;
	}

    protected void init(CommandProperties commandProperties, Reporter reporter, ExecutionContext context) {
        if (!SCAN_ALL.equals(scanMode)) {
            // Any constructor value other than -1 selects update mode, so values such as 0 or -5
            // reach this branch and are replaced by one day.
            if ( updatePeriodDays <= 0) {
                reporter.reportInfo("Update period " + updatePeriodDays + " is less or equal '0'. New value '1' is set");
                updatePeriodDays = 1;
            }
            calendar = Calendar.getInstance();
            // Truncation starts the window at midnight: run at 15:30 with updatePeriodDays 2, the
            // cutoff is 00:00 two days earlier, so today and the two previous days pass.
            calendar.setTime(DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.DAY_OF_YEAR, -updatePeriodDays);
        }
    }

    protected abstract String getUrl();

    protected String getDataSource() {
      return DEFAULT_DATASOURCE;
    }

	@Override
	protected void execute(CommandProperties commandProperties, Reporter reporter, ExecutionContext context) throws Exception {
        init(commandProperties, reporter, context);

		ResultTableParser parser = new ResultTableParser();
		String url = getUrl();

		int count = 0;
        boolean scanAll = scanMode.equalsIgnoreCase(SCAN_ALL);
		try {
            boolean stopUpdate = false;
            out: while (true) {
                parser.parse(url);

                Set<String> urls = parser.getUrls();

                // Built per result page; its header maps depend only on the metaclass, so every
                // instance holds the same mapping.
                DocumentParser docParser = new DocumentParser(getMetaclass(), getDataSource());

                for (String docUrl: urls) {
                    try {
                        MetaDomain domain = docParser.parse(docUrl);

                        if (domain == null)  {
                            continue;
                        }
                        // The first document older than the cutoff sets stopUpdate, which ends
                        // this page and the paging loop; later rows on the page are not read.
                        if (scanAll || KDateUtil.parseDate(domain.getStringProperty("kmeta:LastModified"))
                                .getTime() >= calendar.getTimeInMillis()) {
                            getBufferedDataService().registerEntity(domain);
                            ++count;
                        } else { //document is older than the update period, stop updating
                            stopUpdate = true;
                            break;
                        }
                    } catch (ParserException ex) {
                        reporter.reportError("Unable to process URL:" + docUrl, ex);
                    }
                }

                url = parser.getNextUrl();
                if (stopUpdate || url == null) {
                    break out;
                }
            }
		} catch (Exception ex) {
			reporter.reportError("Unable to process URL:" + url, ex);
            // Any other failure, such as an unreadable result page, ends the crawl; it is rethrown
            // only when nothing was registered, otherwise the entities found so far are still
            // flushed.
            if ( 0 == count ) {
                throw  ex; //interrupt job
            }
		}

		getBufferedDataService().flush();

		reporter.reportInfo("Total number of CaseRegistries extracted:" + count);
	}

}
