/*
 * Declares an abstract class whose body is empty, with no members.
 */
package com.tortetor.utils;

public abstract class ReservedStore {
}
