// Stand-in for the bigmeta library: the metadata source built by LineageConfiguration. It connects to nothing.
package com.rallavex.bigmeta.lineage;

import com.rallavex.bigmeta.parse.meta.IMetaFetcher;

public class LineageMetaFetcher implements IMetaFetcher {
}
