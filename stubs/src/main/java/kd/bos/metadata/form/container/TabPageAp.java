// Stand-in for the platform class kd.bos.metadata.form.container.TabPageAp: the description of one tab page.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class TabPageAp extends ContainerAp<Container> {
}
