/* Stand-in for the host platform's HRDataBaseList: the HR layer's base of list plugins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
