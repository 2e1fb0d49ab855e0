/*
 * Contract that takes a list of table definitions and returns a filtered list.
 */
package com.draderio.layer.config;

import java.util.ArrayList;

public interface TableFilter
{
	ArrayList<TableDefinition> filterTables(ArrayList<TableDefinition> tableList);
}
