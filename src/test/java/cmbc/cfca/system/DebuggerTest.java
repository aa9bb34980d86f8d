/*
 * Checks that Debugger.setDebugger returns the identical object on repeated calls, and that once
 * it has run, logback's root logger has a CONSOLE appender and level WARN.
 */
package cmbc.cfca.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import cfca.ch.qos.logback.classic.Level;
import cfca.ch.qos.logback.classic.LoggerContext;
import cfca.org.slf4j.LoggerFactory;

import org.junit.Test;

public class DebuggerTest {

    @Test
    public void setDebuggerLoadsLogbackCfcaXmlFromTheClasspath() {
        // assertSame compares references, so the second call must hand back the first call's
        // object, not an equal copy.
        assertSame(Debugger.setDebugger(), Debugger.setDebugger());
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        cfca.ch.qos.logback.classic.Logger root = context.getLogger("ROOT");
        assertNotNull(root.getAppender("CONSOLE"));
        assertEquals(Level.WARN, root.getLevel());
    }
}
