package com.obverix.muapm.agent.data;

/**
 * An instance field named by its owner class (internal name), name and type descriptor.
 */
public class Field {

    private final String owner;
    private final String name;
    private final String type;

    public Field(String owner, String name, String type) {
        this.owner = owner;
        this.name = name;
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
