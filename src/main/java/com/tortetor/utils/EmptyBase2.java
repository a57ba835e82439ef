/*
 * Declares an abstract class that has no members at all.
 */
package com.tortetor.utils;

public abstract class EmptyBase2 {}
