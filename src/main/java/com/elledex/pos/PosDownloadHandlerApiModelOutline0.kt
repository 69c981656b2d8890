/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.elledex.pos

public abstract class PosDownloadHandlerApiModelOutline0 {
}
