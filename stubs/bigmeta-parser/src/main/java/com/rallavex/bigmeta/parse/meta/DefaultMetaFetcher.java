// Stand-in for the bigmeta library: the default metadata source; it holds nothing and connects to nothing.
package com.rallavex.bigmeta.parse.meta;

public class DefaultMetaFetcher implements IMetaFetcher {
}
