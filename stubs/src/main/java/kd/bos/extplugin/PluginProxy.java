// Stand-in for the platform class kd.bos.extplugin.PluginProxy: calls the extension plug-ins registered for an
// extension point. The host has no extension registered, so a call reaches none and changes nothing.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extensionPoint,
                                            Object filter) {
        return new PluginProxy<>();
    }

    /** Calls each registered extension (the replacing ones); returns their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
