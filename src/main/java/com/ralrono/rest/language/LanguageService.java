/*
 * Declares one lookup returning a list of strings, reporting failures as WhereoilException.
 */
package com.ralrono.rest.language;

import com.ralrono.rest.exception.WhereoilException;

import java.util.List;

public interface LanguageService {
	List<String> getAllRegisteredFromConf() throws WhereoilException;
}
