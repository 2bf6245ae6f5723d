/*
 * Reads every row of a JDBC result set into memory at construction and stores each row as a
 * DataMap keyed by the upper-cased column label, with each value read through getString.
 */
package com.ralsarex.appframework.data;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * 由ResultSet一次读入全部行的IDataset，每行一个以列标签（大写）为键、字符串为值的DataMap <br>
 * <br>
 */
public class DatasetResult extends DatasetList
{

    public DatasetResult(ResultSet rs) throws Exception
    {
        super();
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        String[] labels = new String[columns];
        for (int i = 0; i < columns; i++)
        {
            labels[i] = meta.getColumnLabel(i + 1).toUpperCase();
        }
        // Reads until next() is false and leaves the ResultSet open; for SQL NULL, getString
        // returns null and that null is passed to put.
        while (rs.next())
        {
            IData row = new DataMap();
            for (int i = 0; i < columns; i++)
            {
                row.put(labels[i], rs.getString(i + 1));
            }
            add(row);
        }
    }
}
