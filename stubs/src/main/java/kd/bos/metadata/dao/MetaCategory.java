// Stand-in for the host platform: the kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
