/* Stand-in for the host platform's HRDynamicFormBasePlugin: the HR layer's base of plugins of forms without an entity. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
