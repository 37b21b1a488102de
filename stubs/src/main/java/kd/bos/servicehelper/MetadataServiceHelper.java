// Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper: the run-time type of an entity, with
// the properties its registered metadata gives.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
