/*
 * Formats a byte count as text in binary units, picking the unit from the magnitude and keeping
 * the sign.
 */
package com.ralrono.rest.webtool.tool.utils;

public class FileUtils {
	
	public static String byteCountToDisplaySize(long size) {
		final long one_k = 1024;
		final long one_m = one_k * one_k;
		final long one_g = one_k * one_m;
		final long one_t = one_k * one_g;

		// Math.abs(Long.MIN_VALUE) stays negative, so that one value is compared as MAX_VALUE.
		long absSize = (size == Long.MIN_VALUE) ? Long.MAX_VALUE
				: Math.abs(size);

		// each limit is (1024 - 0.05) of the unit below, (1024 - 0.5) for the whole KB, so a rounded
		// value never shows 1024
		if (absSize < one_k) {
			return size + " bytes";
		} else if (absSize < 1048064L) {
			// For 1536 bytes this formats 1.5 and rounds half up, giving "2 KB".
			return String.format("%.0f KB", ((double) size / one_k));
		} else if (absSize <= 1073689395L) {
			return String.format("%.1f MB", ((double) size / one_m));
		} else if (absSize <= 1099457940684L) {
			return String.format("%.1f GB", ((double) size / one_g));
		} else if (absSize <= 1125844931261235L) {
			return String.format("%.2f TB", ((double) size / one_t));
		} else if (absSize <= 1152865209611504844L) {
			// Shifting right by 10 then dividing by one_t divides by 2^50, so 2^51 gives "2.00
			// PB".
			return String.format("%.2f PB", ((double) (size >> 10) / one_t));
		} else {
			return String.format("%.2f EB", ((double) (size >> 20) / one_t));
		}
	}
}
