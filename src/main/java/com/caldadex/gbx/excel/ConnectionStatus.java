/*
 * Lists connection states, each carrying a lower-case label that toString returns instead of the
 * constant's name.
 */
package com.caldadex.gbx.excel;

public enum ConnectionStatus {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    UNKNOWN("unknown"),
    CONNECTING("connecting");

    final String name;

    ConnectionStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
