/* Stand-in for the sibling app's ISITBSService: answers the country of a service app from what was set for it. */
package kd.sit.sitbs.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SITBSService {

    private static final Map<String, String> COUNTRIES = new ConcurrentHashMap<>();

    /** Sets the country of a service app, as the sibling app's settings do. */
    public static void setCountryId(String serviceAppId, String countryId) {
        COUNTRIES.put(serviceAppId, countryId);
    }

    public String getCountryIdByServiceAppId(String serviceAppId) {
        return COUNTRIES.get(serviceAppId);
    }
}
