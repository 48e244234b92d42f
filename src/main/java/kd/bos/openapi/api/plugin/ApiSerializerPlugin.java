/*
 * Marks an API plug-in class that writes the response body of its API; an API may name at most
 * one (see ApiModel's hidden plug-in setting).
 */
package kd.bos.openapi.api.plugin;

public interface ApiSerializerPlugin {
}
