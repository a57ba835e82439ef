/*
 * Builds a new android.graphics.HardwareRenderer on each call to create.
 */
package com.tortetor.utils;

import android.graphics.HardwareRenderer;

public abstract class HardwareRendererFactory {

    public static HardwareRenderer create()
    {
        return new HardwareRenderer();
    }
}
