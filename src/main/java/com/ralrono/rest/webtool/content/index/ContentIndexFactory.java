/*
 * Builds an indexing service only after `verify` passes, so invalid configuration throws here.
 * `verify` may also add a trailing slash to the URL.
 */
package com.ralrono.rest.webtool.content.index;

import com.ralrono.rest.webtool.content.index.impl.ContentIndexServiceImpl;

public class ContentIndexFactory {

  public static ContentIndexService createContentIndexService(ContentIndexConfig contentIndexConfig) throws ContentIndexException {
    contentIndexConfig.verify();
    return new ContentIndexServiceImpl(contentIndexConfig);
  }
}
