/*
 * Wraps a configuration object that lives on the Go side of a gomobile binding. The Java instance
 * holds only a reference number, and every field is read or written through a native getter and
 * setter pair. Construction either allocates a new Go object through __New or adopts an existing
 * reference, and in both cases registers the pair with Seq. Equality, hashing and the string form
 * are all built from the 28 getter values, so each performs 28 native calls and reflects the
 * Go-side state at that moment.
 */
package dordarel;

import go.Seq;

import java.util.Arrays;

public final class Config implements Seq.Proxy {
    static { Dordarel.touch(); }

    /**
     * Reference number naming the Go-side object; it is fixed for the life of this proxy and is
     * the only state kept in Java.
     */
    private final int refnum;

    /**
     * Registers one more Go-side reference to refnum with Seq and returns refnum, which identifies
     * this object when it is passed into Go.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private: adopts a refnum produced elsewhere in the binding instead of creating a new
     * Go object, then tracks it the same way the public constructor does.
     */
    Config(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Creates a fresh Go-side Config, whose fields start at whatever values __New gives them, and
     * then tracks the returned refnum with Seq.
     */
    public Config() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * Compares field by field in a fixed order and returns at the first difference: strings use a
     * null-safe equals, where two nulls match but null against a value does not. The refnum itself
     * is never compared, so two proxies for different Go objects with identical field values are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        String thisLocalAddr = this.getLocalAddr();
        String thatLocalAddr = that.getLocalAddr();
        if (thisLocalAddr == null ? thatLocalAddr != null : !thisLocalAddr.equals(thatLocalAddr)) {
            return false;
        }
        String thisRemoteAddr = this.getRemoteAddr();
        String thatRemoteAddr = that.getRemoteAddr();
        if (thisRemoteAddr == null ? thatRemoteAddr != null : !thisRemoteAddr.equals(thatRemoteAddr)) {
            return false;
        }
        String thisKey = this.getKey();
        String thatKey = that.getKey();
        if (thisKey == null ? thatKey != null : !thisKey.equals(thatKey)) {
            return false;
        }
        String thisCrypt = this.getCrypt();
        String thatCrypt = that.getCrypt();
        if (thisCrypt == null ? thatCrypt != null : !thisCrypt.equals(thatCrypt)) {
            return false;
        }
        String thisMode = this.getMode();
        String thatMode = that.getMode();
        if (thisMode == null ? thatMode != null : !thisMode.equals(thatMode)) {
            return false;
        }
        // From here on the getters return primitives, so != compares values directly; for example
        // MTU 1350 against 1400 returns false here even when every string field matched.
        if (this.getConn() != that.getConn()) {
            return false;
        }
        if (this.getAutoExpire() != that.getAutoExpire()) {
            return false;
        }
        if (this.getScavengeTTL() != that.getScavengeTTL()) {
            return false;
        }
        if (this.getMTU() != that.getMTU()) {
            return false;
        }
        if (this.getSndWnd() != that.getSndWnd()) {
            return false;
        }
        if (this.getRcvWnd() != that.getRcvWnd()) {
            return false;
        }
        if (this.getDataShard() != that.getDataShard()) {
            return false;
        }
        if (this.getParityShard() != that.getParityShard()) {
            return false;
        }
        if (this.getDSCP() != that.getDSCP()) {
            return false;
        }
        if (this.getNoComp() != that.getNoComp()) {
            return false;
        }
        if (this.getAckNodelay() != that.getAckNodelay()) {
            return false;
        }
        if (this.getNoDelay() != that.getNoDelay()) {
            return false;
        }
        if (this.getInterval() != that.getInterval()) {
            return false;
        }
        if (this.getResend() != that.getResend()) {
            return false;
        }
        if (this.getNoCongestion() != that.getNoCongestion()) {
            return false;
        }
        if (this.getSockBuf() != that.getSockBuf()) {
            return false;
        }
        if (this.getSmuxBuf() != that.getSmuxBuf()) {
            return false;
        }
        if (this.getKeepAlive() != that.getKeepAlive()) {
            return false;
        }
        String thisLog = this.getLog();
        String thatLog = that.getLog();
        if (thisLog == null ? thatLog != null : !thisLog.equals(thatLog)) {
            return false;
        }
        String thisSnmpLog = this.getSnmpLog();
        String thatSnmpLog = that.getSnmpLog();
        if (thisSnmpLog == null ? thatSnmpLog != null : !thisSnmpLog.equals(thatSnmpLog)) {
            return false;
        }
        if (this.getSnmpPeriod() != that.getSnmpPeriod()) {
            return false;
        }
        if (this.getQuiet() != that.getQuiet()) {
            return false;
        }
        if (this.getTCP() != that.getTCP()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same 28 values that equals compares, so equal configs get equal hashes;
        // primitives are boxed into Long or Boolean, and a null string contributes 0.
        return Arrays.hashCode(new Object[] {getLocalAddr(), getRemoteAddr(), getKey(), getCrypt(), getMode(), getConn(), getAutoExpire(), getScavengeTTL(), getMTU(), getSndWnd(), getRcvWnd(), getDataShard(), getParityShard(), getDSCP(), getNoComp(), getAckNodelay(), getNoDelay(), getInterval(), getResend(), getNoCongestion(), getSockBuf(), getSmuxBuf(), getKeepAlive(), getLog(), getSnmpLog(), getSnmpPeriod(), getQuiet(), getTCP()});
    }

    @Override
    public String toString() {
        // Produces Name:value pairs with a comma after every pair, the last included, so the
        // output ends like TCP:false,} and null strings print as null.
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("LocalAddr:").append(getLocalAddr()).append(",");
        b.append("RemoteAddr:").append(getRemoteAddr()).append(",");
        b.append("Key:").append(getKey()).append(",");
        b.append("Crypt:").append(getCrypt()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Conn:").append(getConn()).append(",");
        b.append("AutoExpire:").append(getAutoExpire()).append(",");
        b.append("ScavengeTTL:").append(getScavengeTTL()).append(",");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("SndWnd:").append(getSndWnd()).append(",");
        b.append("RcvWnd:").append(getRcvWnd()).append(",");
        b.append("DataShard:").append(getDataShard()).append(",");
        b.append("ParityShard:").append(getParityShard()).append(",");
        b.append("DSCP:").append(getDSCP()).append(",");
        b.append("NoComp:").append(getNoComp()).append(",");
        b.append("AckNodelay:").append(getAckNodelay()).append(",");
        b.append("NoDelay:").append(getNoDelay()).append(",");
        b.append("Interval:").append(getInterval()).append(",");
        b.append("Resend:").append(getResend()).append(",");
        b.append("NoCongestion:").append(getNoCongestion()).append(",");
        b.append("SockBuf:").append(getSockBuf()).append(",");
        b.append("SmuxBuf:").append(getSmuxBuf()).append(",");
        b.append("KeepAlive:").append(getKeepAlive()).append(",");
        b.append("Log:").append(getLog()).append(",");
        b.append("SnmpLog:").append(getSnmpLog()).append(",");
        b.append("SnmpPeriod:").append(getSnmpPeriod()).append(",");
        b.append("Quiet:").append(getQuiet()).append(",");
        b.append("TCP:").append(getTCP()).append(",");
        return b.append("}").toString();
    }

    /**
     * Each accessor below is a native call on the Go object named by refnum; nothing is cached in
     * Java, so a set is seen by the next get.
     */
    public final native String getLocalAddr();
    public final native void setLocalAddr(String v);

    public final native String getRemoteAddr();
    public final native void setRemoteAddr(String v);

    public final native String getKey();
    public final native void setKey(String v);

    public final native String getCrypt();
    public final native void setCrypt(String v);

    public final native String getMode();
    public final native void setMode(String v);

    /**
     * The numeric fields are Java long on this side, and the Java code passes any long straight to
     * Go without a range check.
     */
    public final native long getConn();
    public final native void setConn(long v);

    public final native long getAutoExpire();
    public final native void setAutoExpire(long v);

    public final native long getScavengeTTL();
    public final native void setScavengeTTL(long v);

    public final native long getMTU();
    public final native void setMTU(long v);

    public final native long getSndWnd();
    public final native void setSndWnd(long v);

    public final native long getRcvWnd();
    public final native void setRcvWnd(long v);

    public final native long getDataShard();
    public final native void setDataShard(long v);

    public final native long getParityShard();
    public final native void setParityShard(long v);

    public final native long getDSCP();
    public final native void setDSCP(long v);

    public final native boolean getNoComp();
    public final native void setNoComp(boolean v);

    public final native boolean getAckNodelay();
    public final native void setAckNodelay(boolean v);

    public final native long getNoDelay();
    public final native void setNoDelay(long v);

    public final native long getInterval();
    public final native void setInterval(long v);

    public final native long getResend();
    public final native void setResend(long v);

    public final native long getNoCongestion();
    public final native void setNoCongestion(long v);

    public final native long getSockBuf();
    public final native void setSockBuf(long v);

    public final native long getSmuxBuf();
    public final native void setSmuxBuf(long v);

    public final native long getKeepAlive();
    public final native void setKeepAlive(long v);

    public final native String getLog();
    public final native void setLog(String v);

    public final native String getSnmpLog();
    public final native void setSnmpLog(String v);

    public final native long getSnmpPeriod();
    public final native void setSnmpPeriod(long v);

    public final native boolean getQuiet();
    public final native void setQuiet(boolean v);

    public final native boolean getTCP();
    public final native void setTCP(boolean v);

}
