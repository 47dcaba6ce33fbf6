/*
 * Declares an empty public final class with no members in this package.
 */
package app.prinero;

public final class KadrId$$ExternalSyntheticBackportWithForwarding0 {
}
