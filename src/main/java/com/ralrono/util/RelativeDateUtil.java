package com.ralrono.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Util class that deals with Relative date parsing.
 *
 */
public final class RelativeDateUtil {

    private static final List<String> regexRelativeDatePattern = new ArrayList<>();
    private static final Map<String,String> valuesRelativeDates = new HashMap<>();

    // Static block to populate the relative date patterns and known values
    static {
        // Matches a signed count of days, months or weeks followed by a [+0D] or [-0D] suffix, for
        // example -3m[-0D].
        regexRelativeDatePattern.add("^[+-]\\d+[dmw]\\[[+-]0D\\]$"); // "+1d[-0D]"
        // Without a suffix only uppercase D is accepted, so -7D matches and -7d does not.
        regexRelativeDatePattern.add("^[+-]\\d+[D]$");// "-0D"


        // Valid dates for now mapping
        valuesRelativeDates.put("$today", "now/d");
        // Values are Elasticsearch date math, where /d rounds down to the start of the day;
        // lowercase m keys map to M because m there means minutes.
        valuesRelativeDates.put("-0D", "now/d");
        valuesRelativeDates.put("+0D", "now/d");
        valuesRelativeDates.put("$yesterday", "now-1d/d");
        valuesRelativeDates.put("-1D", "now-1d/d");
        valuesRelativeDates.put("$tomorrow", "now+1d/d");
        valuesRelativeDates.put("+1d[-0D]", "now+1d/d");
        valuesRelativeDates.put("$weekAgo", "now-1w/d");
        valuesRelativeDates.put("-1w[-0D]", "now-1w/d");
        valuesRelativeDates.put("$weekFromNow", "now+1w/d");
        valuesRelativeDates.put("+1w[-0D]", "now+1w/d");
        valuesRelativeDates.put("$monthAgo", "now-1M/d");
        valuesRelativeDates.put("-1m[-0D]", "now-1M/d");
        valuesRelativeDates.put("$monthFromNow", "now+1M/d");
        valuesRelativeDates.put("+1m[-0D]", "now+1M/d");
    }

    /**
     * Checks if given date is relative
     *
     * @param date date to check
     * @return true if given date is relative, false otherwise
     */
    public static boolean isRelativeDate(final String date) {
        // Keywords are checked first; anything else must match a whole pattern, sign and unit
        // included.
        if (valuesRelativeDates.containsKey(date))
            return true;

        if (!regexRelativeDatePattern.isEmpty())
            for (String regex : regexRelativeDatePattern)
                if (Pattern.matches(regex, date))
                    return true;

        return false;
    }

    /**
     * Parses given date into a ElasticSearch Date Math format.
     *
     * Should be used on the date that passed a previous check using the method <tt>isRelativeDate(String)</tt>
     *
     * @param relativeDate relative date represented by a String
     * @return Valid ElasticSearch Date Math date
     */
    public static String parseRelativeDate(final String relativeDate) {

        // Listed forms such as -1D return their fixed value and never reach the generic parsing
        // below.
        String esRelativeDate = valuesRelativeDates.get(relativeDate);
        if (esRelativeDate != null)
            return esRelativeDate;

        // day offsets such as "-5D" carry no bracketed suffix
        int bracketIndex = relativeDate.indexOf("[");
        // The suffix is cut first because it always contains D, which would otherwise make every
        // form count as days: -5w[-0D] becomes -5w and gives now-5w/d, +3D gives now+3d/d.
        String truncRelativeDate = bracketIndex >= 0 ? relativeDate.substring(0, bracketIndex) : relativeDate;
        // The first character is used as the sign unchanged, so input must start with + or -.
        String sign = truncRelativeDate.substring(0,1);

        if (truncRelativeDate.contains("d") || truncRelativeDate.contains("D"))
            return "now" + sign + extractNumericVal(truncRelativeDate)+"d/d";

        if (truncRelativeDate.contains("w"))
            return "now" + sign + extractNumericVal(truncRelativeDate)+"w/d";

        if (truncRelativeDate.contains("m"))
            return "now" + sign + extractNumericVal(truncRelativeDate)+"M/d";

        throw new IllegalArgumentException("Unsupported date:"+relativeDate);

    }

    /**
     * Drops every non-digit, so -12m gives 12; a count beyond int range makes parseInt throw
     * NumberFormatException.
     */
    private static int extractNumericVal(String truncRelativeDate) {
        return Integer.parseInt(truncRelativeDate.replaceAll("[^\\d]",""));
    }
}
