/*
 * Declares an empty final class in the messages package, with no members.
 */
package de.beltatix.phonerset.PhonelightMessages;

public final class PhonelightLineStatus$$ExternalSyntheticBackport0 {
}
