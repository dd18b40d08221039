/*
 * Checks parseEngineStatus against the nine-argument constructor for a full object. It also
 * compares against the short constructor for missing keys, a null lanUrl and unparseable text.
 */
package runtime;

import static org.junit.Assert.assertEquals;

import enginecontrol.EngineStatus;

import org.junit.Test;

public class ChecksKtTest {
    @Test
    public void parsesEveryField() {
        assertEquals(new EngineStatus(true, 9000, "1.2", "http://tv:9000", "https://tv.direct", 3, 10L, 20L, true),
                ChecksKt.parseEngineStatus("{\"running\":true,\"port\":9000,\"version\":\"1.2\",\"lanUrl\":\"http://tv:9000\","
                        + "\"directTlsUrl\":\"https://tv.direct\",\"activeStreams\":3,\"memUsedBytes\":10,\"memCapBytes\":20,\"passProtected\":true}"));
    }

    @Test
    public void missingKeysNullUrlsAndBadJsonGiveDefaults() {
        assertEquals(new EngineStatus(true, 8090, 0), ChecksKt.parseEngineStatus("{\"running\":true,\"port\":8090,\"lanUrl\":null}"));
        // Unparseable text gives the same status as the parser's not-running fallback.
        assertEquals(new EngineStatus(false, 0, 3), ChecksKt.parseEngineStatus("not json"));
    }
}
