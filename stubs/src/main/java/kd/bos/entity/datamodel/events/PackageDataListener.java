// Stand-in for the platform interface kd.bos.entity.datamodel.events.PackageDataListener: told as each cell of a
// grid or list is packed for display.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent event);
}
