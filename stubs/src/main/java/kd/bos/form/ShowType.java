// Stand-in for the platform enum kd.bos.form.ShowType: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer,
    NonModal,
    Drawer,
    Floating
}
