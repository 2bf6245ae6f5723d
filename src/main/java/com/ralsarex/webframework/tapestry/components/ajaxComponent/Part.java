/*
 * Marks a page region by id so the ajaxDirect service can refresh it alone. Normally it wraps its
 * body in the element named by getElement, carrying that id. During a partial render, if the
 * service holds a buffer for this id, the body goes into that buffer without a wrapper, because
 * the service adds the part element itself. The current id is kept in a request-cycle attribute
 * that AjaxUtil.constructIds reads, and it is restored after rendering so nested Parts leave the
 * outer id intact.
 */
package com.ralsarex.webframework.tapestry.components.ajaxComponent;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 利用ajax技术，异步加载页面
 * 
 * 
 */
public abstract class Part extends AbstractComponent
{
    /**
     * 当前增刷区域的id的属性
     */
    private static final String CURRENTID_ATTRIBUTE = "com.ralsarex.webframework.tapestry.components.ajaxComponent.Part:currentId";

    /**
     * 页面渲染属性
     */
    private static final String RENDERING_ATTRIBUTE = "com.ralsarex.webframework.tapestry.components.ajaxComponent.Part:rendering";

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle)
    {
        getContainer();
        // partId is used unless null or empty, then partName; only when that is null too is an id
        // like "part-3" built from the cycle's next action id.
        String id = getPartId();
        if (id == null || "".equals(id))
            id = getPartName();

        if (id == null)
            id = "part-" + cycle.getNextActionId();

        // The enclosing Part's attribute values are saved here and put back after the body
        // renders.
        String lastId = (String) cycle.getAttribute(CURRENTID_ATTRIBUTE);

        Boolean lastRendering = (Boolean) cycle.getAttribute(RENDERING_ATTRIBUTE);

        boolean partialRender = false;
        if (AjaxDirectService.isPartialRender())
        {

            IMarkupWriter partWriter = AjaxDirectService.getPartWriter(id);

            if (partWriter == null && isOptimize() && lastRendering == null)
            {

            }

            // Having a buffer for this id means the service requested this part, so the body is
            // redirected into it.
            if (partWriter != null)
            {
                partialRender = true;
                writer = partWriter;
            }
        }

        cycle.setAttribute(CURRENTID_ATTRIBUTE, id);
        if (partialRender)
            cycle.setAttribute(RENDERING_ATTRIBUTE, Boolean.TRUE);

        // No wrapper element while rewinding or while rendering into a part buffer.
        if (!cycle.isRewinding() && !partialRender)
        {
            writer.begin(getElement());
            writer.attribute("id", id);
            renderInformalParameters(writer, cycle);
        }

        renderBody(writer, cycle);

        if (!cycle.isRewinding() && !partialRender)
            writer.end();

        // Restore the previous values for those attributes.

        cycle.setAttribute(CURRENTID_ATTRIBUTE, lastId);
        // Restoring the saved values, even null, lets the enclosing Part continue with its own id
        // and rendering state.
        cycle.setAttribute(RENDERING_ATTRIBUTE, lastRendering);
    }

    public abstract String getElement();

    public abstract String getPartId();
    
    public abstract String getPartName();
    
    /**
     * 如果是异步提交，是否进行优化
     */
    public abstract boolean isOptimize();
    
    public static String getCurrentId(IRequestCycle cycle)
    {
        return (String) cycle.getAttribute(CURRENTID_ATTRIBUTE);
    }
}
