/* Stand-in for the host platform's service dispatch: calls a service of another app by name, here the sibling apps' stand-ins. */
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import kd.sit.sitbs.mservice.SITBSService;

public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Collections.singletonMap("sitbs/ISITBSService", new SITBSService());

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName);
        }
        try {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + methodName + " on " + serviceName);
    }
}
