/*
 * Holds a fixed build label string; the class cannot be instantiated.
 */
package dev.belsatia;

final class BuildInfo {
    static final String BUILD = "v10-r26";

    private BuildInfo() {
    }
}
