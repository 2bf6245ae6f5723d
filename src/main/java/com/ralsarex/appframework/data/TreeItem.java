package com.ralsarex.appframework.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * 树节点的基类 <br>
 * <br>
 */
public class TreeItem
{

    /**
     * 子树 <br>
     */
    private final List items = new ArrayList();

    /**
     * 父节点 <br>
     */
    private final TreeItem parent;

    /**
     * 整棵树共享的id到节点的索引表，子节点的table指向根节点的table <br>
     */
    private Hashtable table = null;

    /**
     * 节点id <br>
     */
    private String id;

    /**
     * 节点名称 <br>
     */
    private final String name;

    /**
     * 链接 <br>
     */
    private String href;

    /**
     * 显示顺序 <br>
     */
    private final int showOrder;

    /**
     * 用于在tree中显示的图标 <br>
     */
    private final String icon;
    
    /**
     * 节点参数 <br>
     */
    private Object nodeParam;

    /**
     * 构造函数 <br>
     * 
     * @param id
     * @param parent
     * @param name
     * @param href
     */
    public TreeItem(String id, TreeItem parent, String name, String href)
    {
        // The shorter constructors all chain to the seven-argument one, defaulting nodeParam and
        // icon to null and showOrder to 0.
        this(id, parent, name, href, null, 0);
    }

    /**
     * 构造函数 <br>
     * 
     * @param id
     * @param parent
     * @param name
     * @param href
     * @param showOrder
     */
    public TreeItem(String id, TreeItem parent, String name, String href, int showOrder)
    {
        this(id, parent, name, href, null, showOrder);
    }

    /**
     * 构造函数 <br>
     * 
     * @param id
     * @param parent
     * @param name
     * @param href
     * @param nodeParam
     */
    public TreeItem(String id, TreeItem parent, String name, String href, Object nodeParam)
    {
        this(id, parent, name, href, nodeParam, 0);
    }

    /**
     * 构造函数 <br>
     * 
     * @param id
     * @param parent
     * @param name
     * @param href
     * @param nodeParam
     * @param showOrder
     */
    public TreeItem(String id, TreeItem parent, String name, String href, Object nodeParam,
            int showOrder)
    {
        this(id, parent, name, href, nodeParam, showOrder, null);
    }

    /**
     * 构造函数 <br>
     * 
     * @param id
     *            节点id
     * @param parent
     *            父节点
     * @param name
     *            节点名称
     * @param href
     *            超链接
     * @param nodeParam
     *            节点参数
     * @param showOrder
     *            显示顺序
     * @param icon
     *            显示图标
     */
    public TreeItem(String id, TreeItem parent, String name, String href, Object nodeParam,
            int showOrder, String icon)
    {
        this.id = id;
        this.parent = parent;
        this.name = name;
        this.href = href;
        this.nodeParam = nodeParam;
        this.showOrder = showOrder;
        this.icon = icon;

        // 建树
        if (parent != null)
        {
            // Creating a child attaches it to the parent at once; there is no separate add step.
            parent.items.add(this);
            // Children share the root's Hashtable, so one lookup table serves the whole tree and
            // ids must be unique across it; a duplicate id replaces the earlier entry.
            this.table = parent.table;
        }
        else
        {
            // A node without a parent becomes a root and starts a new table.
            this.table = new Hashtable();
        }

        // Hashtable rejects null, so a null id throws NullPointerException here after the node is
        // already added to its parent's items.
        this.table.put(id, this);
    }

    /**
     * 通过id从树中获得节点 <br>
     * 
     * @param id
     * @return
     */
    public TreeItem getItemOfTree(String id)
    {
        // Any node can look up any other node of the same tree by id; returns null if absent.
        return (TreeItem) this.table.get(id);
    }

    /**
     * 获得节点的子树 <br>
     * 
     * @return
     */
    public List getItems()
    {
        // Sorts the live child list in place on every call and returns it, so changes made by
        // callers affect the tree.
        Collections.sort(this.items, new ItemComparator());

        return this.items;
    }

    /**
     * 获得id <br>
     * 
     * @return
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * 获得name <br>
     * 
     * @return
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * 获得父节点 <br>
     * 
     * @return
     */
    public TreeItem getParent()
    {
        return this.parent;
    }

    /**
     * 获得href <br>
     * 
     * @return
     */
    public String getHref()
    {
        return this.href;
    }

    /**
     * 设置href <br>
     * 
     * @param href
     */
    public void setHref(String href)
    {
        this.href = href;
    }

    /**
     * 设置nodeParam参数 <br>
     * 
     * @param nodeParam
     */
    public void setNodeParam(Object nodeParam)
    {
        this.nodeParam = nodeParam;
    }

    /**
     * 获得nodeParam参数 <br>
     * 
     * @return
     */
    public Object getNodeParam()
    {
        return this.nodeParam;
    }

    /**
     * 获得显示顺序 <br>
     * 
     * @return
     */
    public int getShowOrder()
    {
        return this.showOrder;
    }

    /**
     * 获得需要显示的图标 <br>
     * 
     * @return
     */
    public String getIcon()
    {
        return this.icon;
    }

    /**
     * toString <br>
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Item ").append(this.getName()).append(" Href ").append(this.getHref());

        return sb.toString();
    }

    /**
     * 排序Comparator <br>
     * <br>
     */
    protected class ItemComparator implements Comparator
    {

        /**
         * compare <br>
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object obj1, Object obj2)
        {
            TreeItem item1 = (TreeItem) obj1;
            TreeItem item2 = (TreeItem) obj2;

            int showOrder1 = item1.getShowOrder();
            int showOrder2 = item2.getShowOrder();

            // Collections.sort is stable, so children with equal showOrder keep their insertion
            // order; for example 0, 2, 0 becomes 0, 0, 2 with the two zeros in creation order.
            return showOrder1 == showOrder2 ? 0 : (showOrder1 < showOrder2 ? -1 : 1);
        }

    }
}
