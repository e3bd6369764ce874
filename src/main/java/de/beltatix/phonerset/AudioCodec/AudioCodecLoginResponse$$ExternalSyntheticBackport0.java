/*
 * Declares an empty final class with no fields or methods.
 */
package de.beltatix.phonerset.AudioCodec;

public final class AudioCodecLoginResponse$$ExternalSyntheticBackport0 {}
