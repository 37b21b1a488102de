// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the default text of a resource,
// with the arguments put in its {0}, {1}... places.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : MessageFormat.format(description, args);
    }
}
