// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.application.external.ExternalService:
// reads an app's system parameters. They are the settings file systemparams/<app>.properties that ships with the
// app; the host (an administrator, a test) may change one.
package kd.tdc.tdcs.bussiness.application.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalService {
    private static final Map<String, Properties> PARAMS = new ConcurrentHashMap<>();

    public static Object getSystemParam(String appId, String key) {
        return params(appId).getProperty(key);
    }

    /** Host part: an administrator changes a system parameter. */
    public static void setSystemParam(String appId, String key, String value) {
        params(appId).setProperty(key, value);
    }

    private static Properties params(String appId) {
        return PARAMS.computeIfAbsent(appId, app -> {
            Properties properties = new Properties();
            try (InputStream in = ExternalService.class.getClassLoader()
                    .getResourceAsStream("systemparams/" + app + ".properties")) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("system parameters unreadable: " + app, e);
            }
            return properties;
        });
    }
}
