package kd.tdc.tjga.formplugin.web;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Test helper: builds records, seeds the host's store with them, and opens bills and lists as a user would.
 */
public final class Records {

    private Records() {
    }

    /** A record of the entity with the given property/value pairs, not stored. */
    public static DynamicObject of(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        // Arguments alternate as property and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /** A record of the entity, stored (it gets an id unless one is given). */
    public static DynamicObject save(String entity, Object... keyValues) {
        return MemoryStore.save(of(entity, keyValues));
    }

    /** Entry rows or multi-select values. */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        // The rows always get type "entry" and no parent, whatever entity the rows belong to.
        DynamicObjectCollection collection = new DynamicObjectCollection(new DynamicObjectType("entry"), null);
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    /** The users of a multi-select user field (rows with fbasedataid). */
    public static DynamicObjectCollection users(Object... userIds) {
        DynamicObjectCollection collection = rows();
        for (Object userId : userIds) {
            // The same shape the save plugin reads through "fbasedataid.id": one entry row per
            // user, referencing a bos_user record with that id.
            collection.add(of("entry", "fbasedataid", of("bos_user", "id", userId)));
        }
        return collection;
    }

    /** Opens the stored record in its bill form, in the given status, as a top page. */
    public static FormView openBill(String formId, Object pkId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        // A null parent opens the form as a top page.
        return FormHost.open(parameter, null);
    }

    /** Opens the list of the bill form as a top page with the given custom parameters (key, value, ...). */
    public static ListView openList(String billFormId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        for (int i = 0; i < params.length; i += 2) {
            // Parameters alternate as key and value, like the pairs in of.
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.openList(parameter, null);
    }
}
