/*
 * Empty abstract base class that declares no members.
 */
package com.galribex.io;

public abstract class AbstractTransform {
}
