// Stand-in for the integration library: a compile-time name that a script resolves, when run, to the run's variable of that name (null when absent).
package kd.bos.isc.util.script.core;

public final class Reference {
    private final String name;

    private Reference(String name) {
        this.name = name;
    }

    public static Reference create(String name) {
        return new Reference(name);
    }

    public String getName() {
        return name;
    }
}
