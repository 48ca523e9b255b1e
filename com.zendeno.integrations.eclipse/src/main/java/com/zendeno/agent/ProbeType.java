package com.zendeno.agent;

// The built-in probes, each named by its class in the "builtin." namespace.
public enum ProbeType {
    CORBA("CORBAProbe"),
    CLASS_SAMPLER("ClassSamplerProbe"),
    HTTP_SERVER("HTTPServerProbe"),
    PERSISTENCE("PersistenceProbe");

    private final String className;

    ProbeType(String className) {
        this.className = className;
    }

    public String builtinClassName() {
        return "builtin." + className;
    }
}
