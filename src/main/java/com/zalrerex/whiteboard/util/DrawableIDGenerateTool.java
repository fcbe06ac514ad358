package com.zalrerex.whiteboard.util;

/**
 * Gives drawables the prefix of their ids; the live session installs a generator for its user.
 */
public class DrawableIDGenerateTool {
    private static IDGenerator generator;

    public interface IDGenerator {
        String generateId();
    }

    public static void setIDGenerator(IDGenerator idGenerator) {
        generator = idGenerator;
    }

    /**
     * Empty while no generator is installed; the draw counter still keeps ids apart.
     */
    public static String generateId() {
        IDGenerator current = generator;
        return current == null ? "" : current.generateId();
    }

    public static void release() {
        generator = null;
    }
}
