/*
 * Loads a flow definition from an XML resource on the class path into nested IData maps and
 * answers lookups on it, checking attribute values as they are read. The constructor calls
 * getFlowData, which returns the parsed map from the COM_FLOW_COLLECT cache when it is there, or
 * parses the file and stores it there; the steps map is then taken from the result. The root's
 * attributes become the flow map, each root child becomes a step keyed by its name attribute, and
 * each step's children become cases keyed by their value attribute. The get*Attribute methods pass
 * through getAttribute, which applies the shared static option lists, and getStepSet returns the
 * steps in file order.
 */
package com.ralsarex.appframework.flow.util;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FlowConfig
{

    /**
     * Used to report every configuration problem through its error method.
     */
    protected Common common = Common.getInstance();

    /**
     * Allowed values per attribute name, filled once by the static block and shared by all
     * instances; getAttribute checks only the attributes listed here.
     */
    protected static IData paramOptions = new DataMap();

    /**
     * Attribute names each tag must carry, keyed by tag name; verifyAttributes skips tags not
     * listed, so any tag other than flow, step, switch and case is loaded without this check.
     */
    protected static IData requisiteAttrs = new DataMap();

    /**
     * Class-path resource name of the XML file, also used as the cache key.
     */
    protected String flowFile;

    /**
     * Root map: the root's lowercased attributes plus tagname and, when the root has children,
     * steps.
     */
    protected IData flow;

    /**
     * Step maps keyed by the step's name attribute as written; each holds its lowercased
     * attributes, tagname, index and, if it has children, cases.
     */
    protected IData steps;

    static
    {
        // Runs once at class load, so the option and requisite lists are in place before any
        // instance reads an attribute.
        initial();
    }

    public FlowConfig(String flowFile) throws Exception
    {
        // Must be set before getFlowData, which reads it both as the resource path and as the
        // cache key.
        this.flowFile = flowFile;
        this.flow = this.getFlowData();
        // getFlowData writes steps only when the root element has children, so an empty flow
        // reaches this check.
        this.steps = (IData) flow.get("steps");
        if (steps == null)
        {
            this.common.error("step config not exist!");
        }
    }

    /**
     * Values come from FlowHelper constants: logmode allows "1", "2" or "3", execmode "1" or "2",
     * and transmode jdbc or xa.
     */
    protected static void initial()
    {
        paramOptions.put("logmode", Arrays.asList(new String[]
        { FlowHelper.FLOW_LOG_MODE_NO, FlowHelper.FLOW_LOG_MODE_FLOW, FlowHelper.FLOW_LOG_MODE_ALL }));
        paramOptions.put("execmode", Arrays.asList(new String[]
        { FlowHelper.FLOW_MODE_EXECUTE, FlowHelper.FLOW_MODE_DELAY }));
        paramOptions.put("transmode", Arrays.asList(new String[]
        { "jdbc", "xa" }));

        requisiteAttrs.put("flow", Arrays.asList(new String[]
        { "name", "desc" }));
        requisiteAttrs.put("step", Arrays.asList(new String[]
        { "name", "desc" }));
        requisiteAttrs.put("switch", Arrays.asList(new String[]
        { "name", "desc", "expression", "default" }));
        requisiteAttrs.put("case", Arrays.asList(new String[]
        { "value", "desc", "nextstep" }));
    }

    /**
     * Reads attrname with defval handed to the lookup as its default, then checks the result: null
     * comes back unchecked, an empty string is reported, a value outside the attribute's option
     * list is reported, and a nextstep must name a step of this flow. A default value goes through
     * the same checks as a stored one.
     */
    protected String getAttribute(IData data, String attrname, String defval) throws Exception
    {
        String attrvalue = (String) data.get(attrname, defval);
        if (attrvalue == null)
        {
            return null;
        }
        if ("".equals(attrvalue))
        {
            this.common.error(new StringBuffer().append("attribute ").append(attrname)
                    .append(" value not exist!").toString());
        }
        List paramOption = (List) paramOptions.get(attrname);
        if (paramOption != null)
        {
            if (!paramOption.contains(attrvalue))
            {
                this.common.error(new StringBuffer().append("attribute value must be ")
                        .append(paramOption).append(" between!").toString());
            }
        }
        if ("nextstep".equals(attrname))
        {
            // getStep reads this.steps, which the constructor sets after getFlowData; getFlowData
            // never calls getAttribute, so this lookup always sees the finished steps map.
            if (this.getStep(attrvalue) == null)
            {
                this.common.error(new StringBuffer().append("step  ").append(attrvalue).append(
                        " not exist!").toString());
            }
        }
        return attrvalue;
    }

    /**
     * Compares the map's key names, which include tagname and index besides the lowercased XML
     * attributes, with the required list; e.g. a case without a nextstep attribute is reported
     * together with its whole map.
     */
    protected void verifyAttributes(IData data, String tagname) throws Exception
    {
        List requisiteAttr = (List) requisiteAttrs.get(tagname);
        if (requisiteAttr != null)
        {
            if (!Arrays.asList(data.getNames()).containsAll(requisiteAttr))
            {
                this.common.error(new StringBuffer().append(tagname).append(
                        " attributes must contains ").append(requisiteAttr).append(
                        ", existing data is ").append(data).toString());
            }
        }
    }

    @SuppressWarnings(
    { "unchecked", "deprecation" })
    protected IData getFlowData() throws Exception
    {
        // A cached map is the same object for every FlowConfig of this file, so instances share
        // it; when no such cache exists the file is parsed on each construction.
        ICache cache = EHCacheManager.getInstance().getCache("COM_FLOW_COLLECT");
        if (cache != null)
        {
            ICacheElement element = cache.get(this.flowFile);
            if (element != null)
            {
                return (IData) element.getValue();
            }
        }
        InputStream in = Common.getInstance().getClassResourceStream(this.flowFile);
        SAXBuilder builder = new SAXBuilder();
        Document document = null;
        try
        {
            document = builder.build(in);
        }
        finally
        {
            // Closing in finally releases the stream even when parsing fails.
            in.close();
        }
        IData dflow = new DataMap();
        Element flowcf = document.getRootElement();
        dflow.put("tagname", flowcf.getName());
        List flowattrcfs = flowcf.getAttributes();
        for (int i = 0; i < flowattrcfs.size(); i++)
        {
            Attribute flowattrcf = (Attribute) flowattrcfs.get(i);
            // Names are lowercased, so a Desc attribute in the XML satisfies the required desc and
            // is looked up as desc.
            dflow.put(flowattrcf.getName().toLowerCase(), flowattrcf.getValue());
        }
        this.verifyAttributes(dflow, (String) dflow.get("tagname"));
        IData dsteps = new DataMap();
        List stepcfs = flowcf.getChildren();
        for (int i = 0; i < stepcfs.size(); i++)
        {
            IData dstep = new DataMap();
            Element stepcf = (Element) stepcfs.get(i);
            // The step key is the name attribute read with its exact spelling, while the stored
            // attributes are lowercased.
            String stepname = stepcf.getAttributeValue("name");
            // The position among the root's children, kept as a string; getStepSet sorts on it to
            // restore file order.
            String stepindex = String.valueOf(i);
            if (dsteps.containsKey(stepname))
            {
                this.common.error(new StringBuffer().append("step ").append(stepname).append(
                        " already redundant!").toString());
            }
            dstep.put("tagname", stepcf.getName());
            dstep.put("index", stepindex);
            List stepattrcfs = stepcf.getAttributes();
            for (int j = 0; j < stepattrcfs.size(); j++)
            {
                Attribute stepattrcf = (Attribute) stepattrcfs.get(j);
                dstep.put(stepattrcf.getName().toLowerCase(), stepattrcf.getValue());
            }
            this.verifyAttributes(dstep, (String) dstep.get("tagname"));
            IData dcases = new DataMap();
            List casecfs = stepcf.getChildren();
            for (int j = 0; j < casecfs.size(); j++)
            {
                IData dcase = new DataMap();
                Element casecf = (Element) casecfs.get(j);
                String casevalue = casecf.getAttributeValue("value");
                String caseindex = String.valueOf(j);
                dcase.put("tagname", casecf.getName());
                dcase.put("index", caseindex);
                List caseattrcfs = casecf.getAttributes();
                for (int k = 0; k < caseattrcfs.size(); k++)
                {
                    Attribute caseattrcf = (Attribute) caseattrcfs.get(k);
                    dcase.put(caseattrcf.getName().toLowerCase(), caseattrcf.getValue());
                }
                this.verifyAttributes(dcase, (String) dcase.get("tagname"));
                // Cases are keyed by their value attribute with no duplicate check, so a repeated
                // value keeps only the last case.
                dcases.put(casevalue, dcase);
            }
            // A step with no children gets no cases entry, which getCases later reports.
            if (casecfs.size() > 0)
            {
                dstep.put("cases", dcases);
            }
            dsteps.put(stepname, dstep);
        }
        if (stepcfs.size() > 0)
        {
            dflow.put("steps", dsteps);
        }
        if (cache != null)
        {
            // Stored only after a full parse, so later FlowConfig instances for this file skip the
            // XML.
            cache.put(this.flowFile, dflow);
        }
        return dflow;
    }

    public IData getFlow() throws Exception
    {
        return this.flow;
    }

    public String getFlowAttribute(String attrname) throws Exception
    {
        return this.getFlowAttribute(attrname, null);
    }

    public String getFlowAttribute(String attrname, String defval) throws Exception
    {
        return this.getAttribute(flow, attrname, defval);
    }

    public IData getSteps() throws Exception
    {
        return this.steps;
    }

    public IData getStep(String stepname) throws Exception
    {
        // Step names are matched case-sensitively, exactly as written in the name attributes.
        return (IData) steps.get(stepname);
    }

    public String getStepAttribute(String stepname, String attrname) throws Exception
    {
        return this.getStepAttribute(stepname, attrname, null);
    }

    public String getStepAttribute(String stepname, String attrname, String defval)
            throws Exception
    {
        IData step = getStep(stepname);
        if (step == null)
        {
            return null;
        }
        return this.getAttribute(step, attrname, defval);
    }

    public IData getCases(String stepname) throws Exception
    {
        IData step = this.getStep(stepname);
        // An unknown stepname gives null, like getStepAttribute.
        if (step == null)
        {
            return null;
        }
        IData cases = (IData) step.get("cases");
        if (cases == null)
        {
            // A step that exists but has no case children is reported here.
            this.common.error(new StringBuffer().append(stepname).append(
                    " case config not exist!").toString());
        }
        return cases;
    }

    public IData getCase(String stepname, String caseval) throws Exception
    {
        IData cases = this.getCases(stepname);
        if (cases == null)
        {
            return null;
        }
        // caseval is matched as a string against the case value attributes.
        return (IData) cases.get(caseval);
    }

    public String getCaseAttribute(String stepname, String caseval, String attrname)
            throws Exception
    {
        return this.getCaseAttribute(stepname, caseval, attrname, null);
    }

    public String getCaseAttribute(String stepname, String caseval, String attrname,
            String defval) throws Exception
    {
        IData cas = this.getCase(stepname, caseval);
        if (cas == null)
        {
            return null;
        }
        return this.getAttribute(cas, attrname, defval);
    }
    
    public IDataset getStepSet() throws Exception{
        // The order of the steps map's keys is not relied upon; the sort below sets the final
        // order.
        IDataset steps = new DatasetList();
        Iterator it = getSteps().keySet().iterator();
        while(it.hasNext()){
            String stepName = (String) it.next();
            steps.add(getStep(stepName));
        }
        // The index strings are sorted as ascending integers, which restores the order the steps had
        // in the XML file.
        steps.sort("index", IDataset.TYPE_INTEGER_ASC);
        return steps;
    }

}
