package com.ralsarex.webframework.tapestry.components.navbar;

/**
 * <p>Title: WEB应用框架</p>
 * <p>Description: 分页模型，分页组件根据该模型设置参数</p>
 */
public class PageModel {
	
	/**
	 * 每页显示记录数
	 */
    private int pageSize;
    
    /**
     * 页码
     */
    private int currPage;
    
    /**
     * 总行数（结果集行数）
     */
    private int rowCount;
    
    /**
     * get the number of row each page
     * @return int
     */
    public int getPageSize(){
    	
        return pageSize;
    }

    /**
     * set the number of row each page 
     * @param pageSize int
     */
    public void setPageSize(int pageSize){
    	
        this.pageSize = pageSize;
    }

    /**
     * the current page
     * @return int
     */
    public int getCurrPage()
    {
        return currPage;
    }

    /**
     * set the current page
     * @param currPage int 当前页码
     */
    public void setCurrPage(int currPage){
    	
        this.currPage = currPage;
    }

    /**
     * return the total row count
     * @return int 总行数（结果集行数）
     */
    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * set the total row count
     * @param rowCount int 总行数（结果集行数）
     */
    public void setRowCount(int rowCount){
    	
        this.rowCount = rowCount;
    }

    /**
     * get the page count
     * @return int 总页数
     */
    public int getPageCount(){
    	
        // The count rounds up. For example, 159 rows at 20 per page give 8 pages. A pageSize of 0
        // makes the double division give Infinity or NaN, which the cast turns into
        // Integer.MAX_VALUE or 0.
        return (int)Math.ceil((double)getRowCount() / (double)getPageSize());
    }

    /**
     * judge is the last page
     * @return boolean  false:is the last page  true:is not the last page
     */
    public boolean hasNextPage(){
    	
        // Any page at or beyond the page count counts as the last page.
        return getCurrPage() < getPageCount();
    }

    /**
     * judge is the first page
     * @return boolean  false:is the first page  true:isn't the first page
     */
    public boolean hasPrevPage(){
    	
        return getCurrPage() > 1;
    }

    /**
     * get the start nmuber of row in current page
     * @return int 第03/06页---43/159条记录
     */
    public int getStart(){
    	
        // Rows are numbered from 1. For example, page 3 at 20 per page starts at row 41. With no
        // rows, the start is 0.
        return getRowCount() == 0 ? 0 : (getCurrPage() - 1) * getPageSize() + 1;
    }

    /**
     * get the end number of currecnt page
     * @return int
     */
    public int getEnd(){
    	
        // Only the last page ends at the row count. With 159 rows at 20 per page, page 3 ends at
        // 60 and page 8 ends at 159.
        return hasNextPage() ? getCurrPage() * getPageSize() : getRowCount();
    }

    /**
     * 打印分页信息
     * @return String
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{Start=").append(getStart());
        sb.append(", End=").append(getEnd());
        sb.append(", TotalRow=").append(getRowCount());
        sb.append(", TotalPage=").append(getPageCount());
        sb.append(", CurrPage=").append(getCurrPage());
        sb.append(", PageSize=").append(getPageSize()).append("}");
        return sb.toString();

    }
}
