/*
 * Creates or reuses a Tapestry component inside a container from a jwcid string of the form
 * id@type and a map of attributes. It splits the jwcid, generates an id when none is given and
 * drops the namespace prefix from the type when it matches, then either fetches the container's
 * component with that id or creates an implicit one with its spec defaults bound. Every attribute
 * except jwcid and _type is then bound, so calling again with the same id rebinds the existing
 * component.
 */
package com.ralsarex.webframework.tapestry.components;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.pagebuilder.BuilderFactory;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import java.util.Iterator;

import org.apache.tapestry.IBinding;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.ILocation;
import org.apache.tapestry.INamespace;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.binding.ExpressionBinding;
import org.apache.tapestry.binding.StaticBinding;
import org.apache.tapestry.pageload.PageLoader;
import org.apache.tapestry.spec.IComponentSpecification;

/**
 * 动态组件工厂：按jwcid（id@类型）在容器中创建组件，属性（jwcid、_type除外）值以ognl:开头的绑定为容器上的表达式，其余为常量
 * 
 */
public class ComponentFactory
{

    public static final String JWCID = "jwcid";

    public static final String OGNL_PREFIX = "ognl:";

    /**
     * 创建组件，容器中已有同id组件时重新绑定其属性
     * 
     * @param page
     * @param location
     * @param container 组件所在容器，表达式的根
     * @param namespace 组件类型以该命名空间id为前缀且容器属于该命名空间时去掉前缀
     * @param type jwcid，如 NAME@wade:TextField 或 @wade:Part（无id时生成唯一id）
     * @param attrs 组件属性
     * @return
     */
    public static IComponent builderComponent(IPage page, ILocation location, IComponent container, INamespace namespace, String type,
            IData attrs)
    {
        // Examples: "NAME@wade:TextField" gives id NAME and type wade:TextField; "@wade:Part"
        // gives an empty id, which becomes "$Part$" plus a unique name; with no "@", index is -1
        // and both id and type are the whole string.
        int index = type.indexOf("@");
        String id = (index == -1) ? type : type.substring(0, index);
        String componentType = type.substring(index + 1);
        if ("".equals(id))
            id = "$" + componentType.substring(componentType.indexOf(":") + 1) + "$" + UtilFactory.getUniqeName();
        // The prefix is stripped only when the container belongs to this same namespace object and
        // the type starts with its id and a colon, for example namespace wade turns wade:TextField
        // into TextField.
        if (namespace != null && namespace.getId() != null && container.getNamespace() == namespace
                && componentType.startsWith(namespace.getId() + ":"))
            componentType = componentType.substring(namespace.getId().length() + 1);

        IComponent component;
        if (container.getComponents().containsKey(id))
        {
            component = container.getComponent(id);
        }
        else
        {
            IRequestCycle cycle = page.getRequestCycle();
            component = new PageLoader(cycle).createImplicitComponent(cycle, container, id, componentType, location);
            // 未指定的参数取规范中的默认值
            IComponentSpecification spec = component.getSpecification();
            // For a new component only, each spec parameter that has a default and is missing from
            // attrs gets an expression binding rooted at the new component itself, not at the
            // container.
            for (Iterator it = spec.getParameterNames().iterator(); it.hasNext();)
            {
                String name = (String) it.next();
                String defaultValue = spec.getParameter(name).getDefaultValue();
                if (defaultValue != null && !attrs.containsKey(name))
                    component.setBinding(name, new ExpressionBinding(page.getEngine().getResourceResolver(), component, defaultValue, location));
            }
        }

        String[] names = attrs.getNames();
        for (int i = 0; i < names.length; i++)
        {
            // jwcid and _type are directives, not component parameters; null values are skipped,
            // so an existing binding for that name stays as it was.
            if (JWCID.equals(names[i]) || BuilderFactory._TYPE.equals(names[i]))
                continue;
            String value = attrs.getString(names[i]);
            if (value == null)
                continue;
            IBinding binding;
            // Example: "ognl:title" is evaluated as title on the container, while "Hello" is bound
            // as the fixed string.
            if (value.startsWith(OGNL_PREFIX))
                binding = new ExpressionBinding(page.getEngine().getResourceResolver(), container, value.substring(OGNL_PREFIX.length()), location);
            else
                binding = new StaticBinding(value, location);
            component.setBinding(names[i], binding);
        }
        return component;
    }
}
