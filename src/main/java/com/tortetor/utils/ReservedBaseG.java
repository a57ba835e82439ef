/*
 * Abstract class with no members; extending it adds no fields or methods.
 */
package com.tortetor.utils;

public abstract class ReservedBaseG {}
