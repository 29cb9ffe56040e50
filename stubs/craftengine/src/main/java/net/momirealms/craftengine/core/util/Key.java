// Stand-in for CraftEngine's net.momirealms.craftengine.core.util.Key: a namespace:value identifier.
package net.momirealms.craftengine.core.util;

public record Key(String namespace, String value) {
    /** "ns:value" splits at the first colon; a bare value takes the minecraft namespace. */
    public static Key of(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Key("minecraft", text) : new Key(text.substring(0, colon), text.substring(colon + 1));
    }

    public String asString() {
        return namespace + ":" + value;
    }

    @Override
    public String toString() {
        return asString();
    }
}
