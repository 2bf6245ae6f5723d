/*
 * Holds the attribute, element and style names shared by the page builder, and offers static entry
 * points that hand work to XmlParser and HtmlParser. A page description can be read from an XML
 * file into IData, written back from IData to an XML file, or rendered from layout IData to an
 * HTML string. The builder directory comes from the project/pagebuilder property.
 */
package com.ralsarex.webframework.pagebuilder;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.pagebuilder.config.HtmlParser;
import com.ralsarex.webframework.pagebuilder.config.XmlParser;

import org.apache.log4j.Logger;

public class BuilderFactory {

    /**
     * Static so the static entry points below can share one logger and one Common instance.
     */
    protected static Logger log=Logger.getLogger(BuilderFactory.class);

    protected static Common common=Common.getInstance();

    //layout values
    public static final String _LAYOUT_LIST="1";//列表布局
    public static final String _LAYOUT_TABLE="2";//表格布局

    //layout element is div sign element
    public static final String _DIV_LABEL = "label";
    /**
     * The same text "input" is also held by _TABLE_TR_TD_INPUT.
     */
    public static final String _DIV_INPUT = "input";
    public static final String _DIV_C_TABLE = "c_table";
    public static final String _DIV_ACLINIC = "aclinic";
    public static final String _DIV_WRAPPER = "wrapper";
    public static final String _DIV_INPUTAREA = "inputArea";
    public static final String _DIV_C_INPUTFILED = "c_inputFiled";

    public static final String _TABLE_COL = "col";
    public static final String _TABLE_TD_LI = "li";

    public static final String _SPAN_E_REQUIRED = "e_required";
    public static final String _TABLE_TR_TD_INPUT = "input";


    /**
     * jwcid is the attribute Tapestry templates use to name a component.
     */
    public static final String _COMPONENT_NAME="jwcid";
    public static final String _LAYOUT_NAME="name";

    public static final String _COMPONENTS="_components";
    public static final String _DATATYPE="datatype";
    public static final String _NULLABLE="nullable";
    public static final String _LAYOUTS="_layouts";
    public static final String _COLUMNS="columns";
    /**
     * Same text as _DIV_ACLINIC, used here as a data key rather than a div name.
     */
    public static final String _ACLINIC="aclinic";

    public static final String _LAYOUT="layout";
    public static final String _SCOUT="scout";
    public static final String _VALUE="value";
    public static final String _CLASS="class";
    public static final String _PAGE="page";
    public static final String _TYPE="_type";
    public static final String _DESC="desc";
    public static final String _BAK=".bak";
    public static final String _PAGEBUILDER_PATH="pagexml";
    public static final String _STYLE = "style";
    public static final String _IF="if";
    public static final String _CONDTIONS="_conditons";
    public static final String _CONDITION="condition";
    public static final String _PARTID="_partId";
    public static final String _POSITION="position";

    public static String getBuilderPath() throws Exception{
        // _PAGEBUILDER_PATH ("pagexml") is passed as the second argument next to the property key.
        return common.getProperty("project/pagebuilder",_PAGEBUILDER_PATH);
    }
    /**
     * 将xml文件转换成data 数据格式
     * @param path
     * @return
     * @throws Exception
     */
    public static IData builderData(String path)throws Exception{
       // A new parser is built per call, so no parse state is shared between calls.
       return new XmlParser(path,false).builderData();
    }
    /**
     * 将bean 转换成xml 存入硬盘
     * @param path
     * @param data
     * @param fileName
     * @param isBak
     * @return 解析器返回null时为true
     * @throws Exception
     */
    public static boolean builderXml(String path,IData data,String fileName,boolean isBak)throws Exception{
        // The same path is passed both as a string and as a class-resource stream from common. The
        // result is true exactly when the parser's builderXml returns null.
        return new XmlParser().builderXml(path,common.getClassResourceStream(path), data,fileName,isBak)==null;
    }

    public static String builderHtml(IData layout)throws Exception{
        // A fresh HtmlParser per call renders the given layout data to an HTML string.
        return new HtmlParser(layout).buildHtml();
    }
}
