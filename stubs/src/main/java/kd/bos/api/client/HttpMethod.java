// Stand-in for the host platform: the HTTP methods of an API call; callers compare ordinals.
package kd.bos.api.client;

public enum HttpMethod {
    GET,
    POST
}
