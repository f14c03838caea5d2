/*
 * Holds one no-argument process method whose body does nothing.
 */
package com.rallavex.ame.core.service.script.souce;

/**
 * 数据库表结构的DDL
 *
 */
public class TableDdlSource {

    public void process() {
    }

}
