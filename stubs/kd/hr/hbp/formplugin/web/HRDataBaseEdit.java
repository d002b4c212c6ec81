/* Stand-in for the host platform's HRDataBaseEdit: the HR layer's base of entity form plugins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
