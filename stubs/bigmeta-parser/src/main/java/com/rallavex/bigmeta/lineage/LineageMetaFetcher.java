// Stand-in for the bigmeta library: the metadata source built by LineageConfiguration. It only remembers the BigMeta
// address from the meta_fetcher_ip system property; it connects to nothing.
package com.rallavex.bigmeta.lineage;

import com.rallavex.bigmeta.parse.meta.IMetaFetcher;

public class LineageMetaFetcher implements IMetaFetcher {

    private final String metaFetcherIp = System.getProperty("meta_fetcher_ip");

    public String getMetaFetcherIp() {
        return metaFetcherIp;
    }
}
