/*
 * Static-only entry point whose getService forwards the requested class to
 * kd.tdc.tdcs.bussiness.ServiceFactory and returns its result.
 */
package kd.tdc.tjga.business;

/**
 * 服务工厂：每个服务类一个实例，与人才发展公共的服务工厂共用实例
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    /**
     * 取服务实例，首次取时创建
     */
    public static <T> T getService(Class<T> type) {
        return kd.tdc.tdcs.bussiness.ServiceFactory.getService(type);
    }
}
