/*
 * Immutable value object for one engine status snapshot: running state, port, version, URLs,
 * stream count, memory figures and the password flag. Equality and hashing cover all nine fields.
 * A short constructor uses a bit mask to force the running and port fields to defaults.
 */
package enginecontrol;

import runtime.ChecksKt;

public final class EngineStatus {
    public final int activeStreams;
    public final String directTlsUrl;
    public final String lanUrl;
    public final long memCapBytes;
    public final long memUsedBytes;
    public final boolean passProtected;
    public final int port;
    public final boolean running;
    public final String version;

    public EngineStatus(boolean running, int port, String version, String lanUrl, String directTlsUrl, int activeStreams, long memUsedBytes, long memCapBytes, boolean passProtected) {
        // Of the parameters, only version is checked for null; lanUrl and directTlsUrl may be
        // null.
        ChecksKt.checkNotNullParameter(version, "version");
        this.running = running;
        this.port = port;
        this.version = version;
        this.lanUrl = lanUrl;
        this.directTlsUrl = directTlsUrl;
        this.activeStreams = activeStreams;
        this.memUsedBytes = memUsedBytes;
        this.memCapBytes = memCapBytes;
        this.passProtected = passProtected;
    }

    /**
     * Bit 1 of defaultsMask forces running to false, and bit 2 forces port to 0. The remaining
     * fields get "" for version, null URLs, zeros and false. For example, mask 3 with (true, 8090)
     * gives running=false, port=0.
     */
    public EngineStatus(boolean running, int port, int defaultsMask) {
        this((defaultsMask & 1) != 0 ? false : running, (defaultsMask & 2) != 0 ? 0 : port, "", null, null, 0, 0L, 0L, false);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EngineStatus)) {
            return false;
        }
        EngineStatus engineStatus = (EngineStatus) obj;
        // Strings are compared null-safely with equals; primitives are compared directly,
        // including both memory longs.
        if (this.running != engineStatus.running || this.port != engineStatus.port
                || !(this.version == null ? engineStatus.version == null : this.version.equals(engineStatus.version))
                || !(this.lanUrl == null ? engineStatus.lanUrl == null : this.lanUrl.equals(engineStatus.lanUrl))
                || !(this.directTlsUrl == null ? engineStatus.directTlsUrl == null : this.directTlsUrl.equals(engineStatus.directTlsUrl))
                || this.activeStreams != engineStatus.activeStreams || this.memUsedBytes != engineStatus.memUsedBytes || this.memCapBytes != engineStatus.memCapBytes || this.passProtected != engineStatus.passProtected) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Standard 31-multiplier chaining over the fields in declaration order; null URLs
        // contribute 0.
        int hashCode = ((Boolean.hashCode(this.running) * 31) + Integer.hashCode(this.port)) * 31;
        String version = this.version;
        if (version != null) {
            int versionHash = (hashCode + version.hashCode()) * 31;
            String lanUrl = this.lanUrl;
            int lanHash = (versionHash + (lanUrl == null ? 0 : lanUrl.hashCode())) * 31;
            String directTlsUrl = this.directTlsUrl;
            return Boolean.hashCode(this.passProtected) + ((Long.hashCode(this.memCapBytes) + ((Long.hashCode(this.memUsedBytes) + ((Integer.hashCode(this.activeStreams) + ((lanHash + (directTlsUrl == null ? 0 : directTlsUrl.hashCode())) * 31)) * 31)) * 31)) * 31);
        }
        throw null;
    }

    @Override // java.lang.Object
    public final String toString() {
        // Lists every field in declaration order, for debugging output.
        return "EngineStatus(running=" + this.running + ", port=" + this.port + ", version=" + this.version + ", lanUrl=" + this.lanUrl + ", directTlsUrl=" + this.directTlsUrl + ", activeStreams=" + this.activeStreams + ", memUsedBytes=" + this.memUsedBytes + ", memCapBytes=" + this.memCapBytes + ", passProtected=" + this.passProtected + ")";
    }
}
