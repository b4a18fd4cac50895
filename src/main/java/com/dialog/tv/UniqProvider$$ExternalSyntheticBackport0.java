/*
 * Declares an empty final class in this package with no members.
 */
package com.dialog.tv;

public final class UniqProvider$$ExternalSyntheticBackport0 {
}
