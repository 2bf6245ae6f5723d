/*
 * Renders a text value as a page component, first passing it through EditorUtil so that code
 * blocks become formatted HTML, then writing it escaped or unescaped according to the raw flag.
 */
package com.ralsarex.webframework.tapestry.components.editor;

import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 内容浏览器组件
 */
public abstract class Viewer extends BaseComponent  {

    /**
     * 设置文本内容，可以通过value接收参数
     */
    public abstract String getValue();

    /**
     * 设置文本内容是否为原样输出，不加其他字符
     */
    public abstract boolean isRaw();

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        if(cycle.isRewinding()){
            return;
        }
        try{
            String content = getValue();
            boolean raw = isRaw();
            content=EditorUtil.getParsedContent(content);
            // printRaw emits the generated markup as HTML, while print escapes it, so the code-box
            // markup then shows as plain text.
            if(raw){
                writer.printRaw(content);
            } else {
                writer.print(content);
            }
        }catch(Exception e){
            common.error(e);
        }
    }
}
