/*
 * Static factory that returns a new Android RenderNode created with the given name.
 */
package com.tortetor.utils;

import android.graphics.RenderNode;

public abstract class RenderNodes {
    public static RenderNode createRenderNode(String name) {
        return new RenderNode(name);
    }
}
