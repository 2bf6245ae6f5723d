/*
 * Passes values from one page of a flow to the next, keyed by a flow id. Every setter widens its
 * value into a dataset: a string goes into a one-row IData, and that row goes into a one-element
 * dataset. setTransferDataset then stores it. Every getter goes the opposite way: it reads the
 * dataset and unwraps its first row. In FILE mode each parameter is an object written to a
 * per-flow directory. In COOKIE mode it is GBK URL-encoded JSON in a cookie named flowId plus "."
 * plus the parameter name. release drops whatever the flow stored.
 */
package com.ralsarex.webframework.flow.pageflow;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import net.sf.json.JSONArray;
import net.sf.json.JSONSerializer;

import org.apache.log4j.Logger;

public class PageFlow implements IPageFlow{

    protected Logger log = Logger.getLogger(this.getClass());

    protected Common common = Common.getInstance();

    /**
     * Only FILE and COOKIE are handled by the read, write and release methods. With FORM or
     * SESSION as storeMode, getTransferDataset returns null and writes and release do nothing.
     */
    protected static final String DATE_STORE_MODE_FILE = "FILE";
    protected static final String DATE_STORE_MODE_FORM = "FORM";
    protected static final String DATE_STORE_MODE_COOKIE = "COOKIE";
    protected static final String DATE_STORE_MODE_SESSION = "SESSION";

    /**
     * Page object whose request and response carry the cookies in COOKIE mode.
     */
    protected BaseData bd;

    /**
     * Prefix of every cookie name and last segment of storePath, so two flows with different ids
     * never share stored values.
     */
    protected String flowId = null; // 流程自增ID

    protected String storeMode = null;  // 数据存储方式
    protected String storePath = null; // 流程临时文件存储目录

    /**
     * 构造函数
     *
     * @param bd :
     *            页面对象
     * @param flowId :
     *            流程自增ID
     */
    public PageFlow(final BaseData bd, final String flowId) throws Exception {

        this.bd = bd;
        this.flowId = flowId;

        // The constructor always selects FILE. The COOKIE branches run only if storeMode is
        // reassigned later, which its protected access allows.
        this.storeMode = DATE_STORE_MODE_FILE;
        // The path is the project/uploadpath property, then FileMan.getUploadPath("5"), then the
        // flow id, so each flow gets its own directory, which release deletes.
        this.storePath = new StringBuffer().append(common.getProperty("project/uploadpath")).append("/").append(FileMan.getUploadPath("5"))
                .append("/").append(flowId).toString();
    }

    /**
     * 获取流程编码
     *
     * @return 获取流程编码
     */
    public String getFlowId() throws Exception {
        return this.flowId;
    }

    /**
     * 获取流程的参数名称
     * ------------------
     * @return 流程参数名称
     */
    public String getFlowIdName() throws Exception {

        // The same fixed name is returned for every flow; only getFlowId differs between flows.
        return "PAGEFLOW_ID";
    }

    /**
     * 从前一个流程页面传递第一个的参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public String getTransfer(final String parameter_name) throws Exception{

        // setTransfer stores the string as the only row of a dataset under the same name, so the
        // name is both the storage key and the key inside that row.
        IData flow_data = getTransferData(parameter_name);

        if(flow_data == null){
            return null;
        }
        else{
            return (String)flow_data.get(parameter_name);
        }
    }

    /**
     * 从前一个流程页面传递String数组类型的参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public String[] getTransfers(final String parameter_name) throws Exception{

        IData flow_data = getTransferData(parameter_name);

        if(flow_data == null){
            return null;
        }
        else{

            // Keys written by setTransfers are the positions "0","1",…, read back in that order.
            String[] parameter_names = flow_data.getNames();

            // For data written by setTransfers with {"a","b"}, the row is {"0":"a","1":"b"} and
            // this returns {"a","b"}. The array length is the row's key count, so keys other than
            // 0..n-1 leave null entries.
            String[] parameter_data = new String[parameter_names.length];

            for(int i = 0; i < parameter_names.length; i++){
                parameter_data[i] = (String)flow_data.get(String.valueOf(i));
            }

            return parameter_data;
        }
    }

    /**
     * 从前一个流程页面传递第一个DATA参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public IData getTransferData(final String parameter_name) throws Exception{

        final IDataset flowDataDataset = getTransferDataset(parameter_name);

        // A parameter never stored and an empty dataset both give null.
        if(flowDataDataset == null || flowDataDataset.size() == 0){
            return null;
        }
        else{

            // 复制第一条记录
            Map data = (Map)flowDataDataset.get(0);

            // The first row's entries are returned in a new DataMap; any further rows are ignored.
            IData flow_data = new DataMap();
            flow_data.putAll(data);

            return flow_data;
        }
    }

    /**
     * 从前一个流程页面传递DATASET参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public IDataset getTransferDataset(final String parameter_name) throws Exception{

        if(DATE_STORE_MODE_FILE.equals(storeMode)) {

            // The path matches the one setTransferDataset writes, so a value is found only when
            // the same name was stored under this flow id.
            return (IDataset)FileMan.readObject(new StringBuffer().append(storePath).append("/").append(parameter_name).toString());
       }
        else if(DATE_STORE_MODE_COOKIE.equals(storeMode)){

            IDataset list = new DatasetList();

            String cookie_value = getCookieValue(parameter_name);
            if(cookie_value == null){
                // A missing cookie gives an empty dataset rather than null.
                return list;
            }

            StringBuffer sb = new StringBuffer();

            // 去掉JSON中引号前的转义符
            Pattern p = Pattern.compile("(\\{\\\\\")|(\\\\\"\\})|(\\\\\":\\\\\")|(\\\\\",\\\\\")|(\\\\\":\\[)|(\\],\\\\\")");
            Matcher m = p.matcher(cookie_value);

            // Each of the six matched pieces loses the backslash before its quote, e.g.
            // {\"a\":\"b\"} becomes {"a":"b"}. appendReplacement copies the text between matches
            // unchanged, and appendTail copies the remainder.
            while(m.find()) {

                String g = m.group();
                if("{\\\"".equals(g)) {
                    // The backslash in this replacement only escapes the brace for
                    // appendReplacement, so the text appended is an opening brace followed by a
                    // quote.
                    m.appendReplacement(sb, "\\{\"");
                }
                else if("\\\"}".equals(g)) {
                    m.appendReplacement(sb, "\"}");
                }
                else if("\\\":\\\"".equals(g)) {
                    m.appendReplacement(sb, "\":\"");
                }
                else if("\\\",\\\"".equals(g)) {
                    m.appendReplacement(sb, "\",\"");
                }
                else if("\\\":[".equals(g)) {
                    m.appendReplacement(sb, "\":[");
                }
                else if("],\\\"".equals(g)) {
                    m.appendReplacement(sb, "],\"");
                }
            }

            m.appendTail(sb);

            // Decoding uses GBK to match setTransferDataset. The cleaned JSON must be an array for
            // the List cast to succeed.
            List temp_list = (List)JSONSerializer.toJSON(URLDecoder.decode(sb.toString(), "GBK"));
            if(temp_list!=null)
                list.addAll(temp_list);

            return list;

        }
        else{
            return null;
        }
    }
////////////////////////////////////////////////////////////////////////////

    /**
     * 将String类型参数内容传递到下一步
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransfer(final String parameter_name, final String parameter_data) throws Exception{

        IData flow_data = new DataMap();

        flow_data.put(parameter_name, parameter_data);

        setTransferData(parameter_name, flow_data);
    }

    /**
     * 将String数据类型参数内容传递到下一个流程页面
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransfers(final String parameter_name, final String[] parameter_data) throws Exception{

        if(parameter_data == null){
            return;
        }

        IData flow_data = new DataMap();

        for(int i = 0; i < parameter_data.length; i++){
            flow_data.put(String.valueOf(i), parameter_data[i]);
        }

        setTransferData(parameter_name, flow_data);
    }

    /**
     * 将DATA数据类型参数内容传递到下一个流程页面
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransferData(final String parameter_name, final IData parameter_data) throws Exception{

        IDataset flow_data_dataset = new DatasetList();
        flow_data_dataset.add(parameter_data);

        setTransferDataset(parameter_name, flow_data_dataset);
    }

    /**
     * 将DATASET数据类型参数内容传递到下一个流程页面
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransferDataset(final String parameter_name, final IDataset parameter_data) throws Exception{

        if(DATE_STORE_MODE_FILE.equals(this.storeMode)){
            // The flow directory is created before every write, since the first stored parameter
            // of a flow may come before the directory exists.
            FileMan.createDirectory(this.storePath);
            FileMan.writeObject(new StringBuffer().append(this.storePath).append("/").append(parameter_name).toString(), parameter_data);
        }
        else if(DATE_STORE_MODE_COOKIE.equals(this.storeMode)){
            // A dataset with one row mapping a to x is stored as the GBK URL encoding of
            // [{"a":"x"}].
            JSONArray json = JSONArray.fromObject(parameter_data);
            setCookieValue(parameter_name, URLEncoder.encode(json.toString(), "GBK"));
        }
    }

    /**
     * 结束所有流程, 资源释放
     */
    public void release() throws Exception{

        if(DATE_STORE_MODE_FILE.equals(this.storeMode)){
            // Removing the per-flow directory drops every parameter stored for this flow id at
            // once.
            FileMan.removeDirectory(this.storePath, true);
        }
        else if(DATE_STORE_MODE_COOKIE.equals(this.storeMode)){
            Cookie[] cookie_list = this.bd.getRequest().getCookies();
            if(cookie_list != null){
                for(int i = 0; i < cookie_list.length; i++){
                    // Every cookie whose name starts with the flow id and a dot is sent back with
                    // a null value, so all parameters of the flow are cleared, not a single named
                    // one.
                    if(cookie_list[i].getName().startsWith(new StringBuffer().append(this.flowId).append(".").toString())) {
                        cookie_list[i].setValue(null);
                        this.bd.getResponse().addCookie(cookie_list[i]);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * 获取Cookie的值
     *
     * @param cookie_name
     * @return
     * @throws java.lang.Exception
     */
    protected String getCookieValue(final String cookie_name) throws Exception{

        Cookie[] cookie_list = this.bd.getRequest().getCookies();

        if(cookie_list != null){
            for(int i = 0; i < cookie_list.length; i++){
                // Matches the exact name setCookieValue builds; the first matching cookie wins.
                if(new StringBuffer().append(this.flowId).append(".").append(cookie_name).toString().equals(cookie_list[i].getName())) {
                    return cookie_list[i].getValue();
                }
            }
        }

        return null;
    }

    /**
     * 设置Cookie的值
     *
     * @param cookie_name
     * @param cookie_value
     * @throws java.lang.Exception
     */
    protected void setCookieValue(final String cookie_name, final String cookie_value) throws Exception{
        Cookie cookie = new Cookie(new StringBuffer().append(this.flowId).append(".").append(cookie_name).toString(), cookie_value);
        // Cookies expire one hour (60 × 60 = 3600 seconds) after they are set.
        cookie.setMaxAge(60 * 60);

        this.bd.getResponse().addCookie(cookie);
    }
}
