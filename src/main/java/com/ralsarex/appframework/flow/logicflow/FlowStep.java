/*
 * Holds one step definition as five independent strings with getters and setters; nothing checks
 * or links them, so nextstep is only a name, and className and method are stored as given.
 */
package com.ralsarex.appframework.flow.logicflow;

/**
 * <p/> Title: FlowStep </p> Description: 流程步骤定义(名称、描述、类、方法、下一步骤)
 */
public class FlowStep
{
    private String name;

    private String desc;

    private String className;

    private String method;

    /**
     * Null until set; this class never looks up the step it names.
     */
    private String nextstep;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getNextstep()
    {
        return nextstep;
    }

    public void setNextstep(String nextstep)
    {
        this.nextstep = nextstep;
    }
}
