/* Stand-in for the sibling app's SITPageCache: the page's cache, as HRPageCache holds it. */
package kd.sit.sitbp.common.cache;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRPageCache;

public class SITPageCache extends HRPageCache {

    public SITPageCache(IFormView view) {
        super(view);
    }
}
