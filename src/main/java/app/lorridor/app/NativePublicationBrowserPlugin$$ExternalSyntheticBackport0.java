/*
 * Declares an empty public final class with no fields or methods.
 */
package app.lorridor.app;

public final class NativePublicationBrowserPlugin$$ExternalSyntheticBackport0 {}
