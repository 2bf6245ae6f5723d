/*
 * Tapestry binding for page-builder parameters. A value with the ognl: prefix becomes an
 * ExpressionBinding evaluated on the root component; any other value is kept as a fixed string.
 * Reads fall back to defaultValue when the result is null.
 */
package com.ralsarex.webframework.pagebuilder.bind;

import org.apache.tapestry.IComponent;
import org.apache.tapestry.ILocation;
import org.apache.tapestry.IResourceResolver;
import org.apache.tapestry.binding.AbstractBinding;
import org.apache.tapestry.binding.ExpressionBinding;

/**
 * 页面构建参数绑定：以ognl:开头的值为容器组件上的OGNL表达式，其余为常量
 */
public class ParameterBinding extends AbstractBinding {

	public static final String OGNL_PREFIX = "ognl:";

	// 表达式绑定，常量时为null
	private ExpressionBinding binding;

	// 常量值
	private String value;

	// 取值为null时的默认值
	private String defaultValue;

	public ParameterBinding(IResourceResolver resolver, IComponent root, ILocation location, String expression, String defaultValue) {
		super(location);
		this.defaultValue = defaultValue;
		// A null expression is stored as a null constant, so getObject returns defaultValue for
		// it.
		if (expression != null && expression.startsWith(OGNL_PREFIX))
			binding = new ExpressionBinding(resolver, root, expression.substring(OGNL_PREFIX.length()), location);
		else
			value = expression;
	}

	public Object getObject() {
		Object result = (binding == null) ? value : binding.getObject();
		return (result == null) ? defaultValue : result;
	}

	public void setObject(Object value) {
		// Only expression bindings can be written; a constant binding rejects setObject with
		// Tapestry's read-only binding exception.
		if (binding == null)
			throw createReadOnlyBindingException(this);
		binding.setObject(value);
	}
}
