// Stand-in for the bigmeta library: base Druid visitor that is a visitor of every dialect the program uses, so that
// dialect-specific statements (PostgreSQL DELETE ... USING, Hive multi-insert, ...) visit all their parts.
package com.rallavex.bigmeta.parse.druid;

import com.alibaba.druid.sql.dialect.gaussdb.visitor.GaussDbASTVisitor;
import com.alibaba.druid.sql.dialect.presto.visitor.PrestoASTVisitor;
import com.alibaba.druid.sql.dialect.spark.visitor.SparkASTVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

public class DialectVisitor extends SQLASTVisitorAdapter
        implements GaussDbASTVisitor, SparkASTVisitor, PrestoASTVisitor {
}
