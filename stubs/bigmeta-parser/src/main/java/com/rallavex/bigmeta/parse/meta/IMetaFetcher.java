// Stand-in for the bigmeta library: a source of table metadata for the parser. The stand-in needs none.
package com.rallavex.bigmeta.parse.meta;

public interface IMetaFetcher {
}
