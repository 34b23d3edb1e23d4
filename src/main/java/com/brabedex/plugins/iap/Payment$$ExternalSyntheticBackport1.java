/*
 * Declares an empty final class with no fields or methods.
 */
package com.brabedex.plugins.iap;

public final class Payment$$ExternalSyntheticBackport1 {
}
