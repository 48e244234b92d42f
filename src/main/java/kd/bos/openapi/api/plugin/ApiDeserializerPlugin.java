/*
 * Marks an API plug-in class that reads the request body of its API; an API may name at most one
 * (see ApiModel's hidden plug-in setting).
 */
package kd.bos.openapi.api.plugin;

public interface ApiDeserializerPlugin {
}
