package kd.sit.itc.common.utils;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 薪资个税微服务调用工具
 */
public class SITMServiceUtils {

    /**
     * 调用薪资个税其他应用的微服务
     *
     * @param appId       应用标识
     * @param serviceName 服务名称
     * @param methodName  方法名称
     * @param params      参数
     */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(appId, serviceName, methodName, params);
    }
}
