/*
 * Static entry point for form service instances; each request is forwarded, with the requested
 * class, to the `ServiceFactory` in the tdcs package.
 */
package kd.tdc.tjga.business.formservice;

import kd.tdc.tdcs.bussiness.ServiceFactory;

/**
 * 表单服务工厂：每个表单服务类一个实例，与服务工厂共用实例
 */
public final class FormServiceFactory {

    private FormServiceFactory() {
    }

    /**
     * 取表单服务实例，首次取时创建
     */
    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
