package kd.pmgt.pmba.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目管理基础资料表单插件基类
 */
public abstract class AbstractPmbaFormPlugin extends AbstractFormPlugin {
}
