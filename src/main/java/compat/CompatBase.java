/*
 * Empty abstract base that only inherits from ChecksKt.
 */
package compat;

import runtime.ChecksKt;

public abstract class CompatBase extends ChecksKt {
}
