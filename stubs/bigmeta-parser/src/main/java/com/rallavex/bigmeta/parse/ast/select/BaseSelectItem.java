// Stand-in for the bigmeta library: an item of a select list.
package com.rallavex.bigmeta.parse.ast.select;

public abstract class BaseSelectItem {
}
