// Stand-in for the platform class kd.bos.metadata.dao.MetadataDao: reads a form's run-time metadata. The forms are
// those of the host's registry, whose metadata id is the form number itself.
package kd.bos.metadata.dao;

import kd.bos.host.FormRegistry;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** The metadata id of the form (or entity) number; null when it isn't registered. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormRegistry.isRegistered(number) ? number : null;
    }

    /** The run-time metadata of the form with that id: one field control per field of its entity. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(FormRegistry.get(id));
    }
}
