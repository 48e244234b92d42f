// Stand-in for the host platform: the ways a request's session was signed in.
package kd.bos.session;

public enum AuthMethodEnum {
    AUTH_CODE_API
}
