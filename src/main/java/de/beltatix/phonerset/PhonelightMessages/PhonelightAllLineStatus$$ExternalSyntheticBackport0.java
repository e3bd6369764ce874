/*
 * Declares an empty final class that has no fields or methods and adds no behavior.
 */
package de.beltatix.phonerset.PhonelightMessages;

public final class PhonelightAllLineStatus$$ExternalSyntheticBackport0 {
}
