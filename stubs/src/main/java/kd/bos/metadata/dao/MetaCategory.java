// Stand-in for the platform enum kd.bos.metadata.dao.MetaCategory: the kinds of design-time metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
