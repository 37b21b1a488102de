package kd.tdc.tjga.business.formservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表单服务工厂：每个表单服务类一个实例
 */
public final class FormServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private FormServiceFactory() {
    }

    /**
     * 取表单服务实例，首次取时创建
     */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form service can't be created: " + key.getName(), e);
            }
        }));
    }
}
