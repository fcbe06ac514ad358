package go;

/**
 * Stand-in for the gomobile runtime's Seq, which ties Java proxies to Go objects by reference
 * number and loads the Go library. Here it keeps the references only; no Go library is loaded,
 * so the dordarel bindings' native calls have nothing behind them.
 */
public class Seq {
    private static final java.util.Map<Integer, Object> REFS = new java.util.concurrent.ConcurrentHashMap<>();

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, Object proxy) {
        REFS.put(refnum, proxy);
    }

    public static void trackGoRef(int refnum, Object proxy) {
        REFS.put(refnum, proxy);
    }
}
