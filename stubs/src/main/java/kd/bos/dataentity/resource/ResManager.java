// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the default text of a resource.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
