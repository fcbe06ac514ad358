/*
 * Static native entry points into the bound Go package; loading this class touches Seq first so
 * the binding runtime is ready, then runs _init once, and touch() lets other classes trigger that.
 */
package dordarel;

import go.Seq;

public abstract class Dordarel {
    private Dordarel() {} // uninstantiable

    static {
        Seq.touch();
        _init();
    }

    private static native void _init();

    // touch is called to initialize this package
    public static void touch() {}

    public static native void run();

    public static native void shutdown();

    public static native String getVERSION();

    public static native void setVERSION(String v);

    public static native void setConfigJson(String v);

    public static native void setConfigFile(String v);

    public static native void setRemoteAddr(String v);

    public static final String SALT = "kcp-go";

}
