/*
 * Holds two path strings and a MetaDomain together. They are filled either all at once through the
 * three-argument constructor or one by one through the no-argument constructor and setters. No
 * value is checked, so any field may stay null.
 */
package com.ralrono.rest.load;

import com.ralrono.ksearch.core.MetaDomain;

public class WLoadFileCopy {
    private String originalPath;
    private String imfsPath;
    private MetaDomain domain;

    public WLoadFileCopy() {
    }

    public WLoadFileCopy(String originalPath, String imfsPath, MetaDomain domain) {
        this.originalPath = originalPath;
        this.imfsPath = imfsPath;
        this.domain = domain;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getImfsPath() {
        return imfsPath;
    }

    public void setImfsPath(String imfsPath) {
        this.imfsPath = imfsPath;
    }

	public MetaDomain getDomain() {
		return domain;
	}

	public void setDomain(MetaDomain domain) {
		this.domain = domain;
	}
}
