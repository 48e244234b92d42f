/*
 * Roles a plug-in configured on an API can take: a general API plug-in, the response serializer or
 * the request deserializer. One plug-in may take several roles.
 */
package kd.bos.openapi.common.constant;

public enum PluginType {
    ApiPlugin,
    ApiSerializerPlugin,
    ApiDeserializerPlugin
}
