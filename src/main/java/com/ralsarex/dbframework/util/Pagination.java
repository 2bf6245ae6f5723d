/*
 * Serializable holder of paging options that a query layer reads: a start row and page size set
 * together, flags for counting the total, counting only, or reading all rows page by page, and a
 * slot for the total count. The class carries values only and runs no query itself.
 */
package com.ralsarex.dbframework.util;

import java.io.Serializable;

/**
 * 分页参数
 */
public class Pagination implements Serializable
{
    /**
     * 起始行(从0开始)
     */
    private int start;

    /**
     * 页长
     */
    private int size;

    /**
     * 当前页
     */
    private int currPage;

    /**
     * 总记录数
     */
    private int count;

    /**
     * 是否设置了范围
     */
    private boolean range;

    /**
     * 是否需要查询总记录数
     */
    private boolean needCount = true;

    /**
     * 是否只查询总记录数
     */
    private boolean onlyCount;

    /**
     * 是否按页批量查询全部记录
     */
    private boolean batch;

    /**
     * 设置查询范围
     * 
     * @param start
     *            起始行
     * @param size
     *            页长
     */
    public void setRange(int start, int size)
    {
        // setRange is the only way to set start and size, and it also raises range, so a caller
        // can tell an explicit range from the zero defaults; nothing here clears range again.
        this.start = start;
        this.size = size;
        this.range = true;
    }

    public boolean isRange()
    {
        return range;
    }

    public int getStart()
    {
        return start;
    }

    public int getSize()
    {
        return size;
    }

    public void setCurrPage(int currPage)
    {
        this.currPage = currPage;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public boolean isNeedCount()
    {
        // needCount starts true, so a total is wanted unless a caller turns it off.
        return needCount;
    }

    public void setNeedCount(boolean needCount)
    {
        this.needCount = needCount;
    }

    public boolean isOnlyCount()
    {
        return onlyCount;
    }

    public void setOnlyCount(boolean onlyCount)
    {
        this.onlyCount = onlyCount;
    }

    public boolean isBatch()
    {
        return batch;
    }

    public void setBatch(boolean batch)
    {
        this.batch = batch;
    }
}
