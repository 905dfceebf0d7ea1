/*
 * Runs a named function from a JavaScript or Python script through ScriptEngineManager, with the
 * source given as a string or a stream, and checks how failures are reported. Each failure must
 * arrive as an EngineRuntimeException carrying a specific ExceptionCode.
 */
package com.fentanix.imex.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class ScriptEngineManagerTest {

    /**
     * Both scripts return "hello " + s + " " + n*2, so ARGS ("world", 3) gives "hello world 6".
     */
    private static final String JS = "function hello(s, n) { return 'hello ' + s + ' ' + (n * 2); }";
    private static final String PY = "def hello(s, n):\n    return 'hello %s %d' % (s, n * 2)\n";
    private static final List<Object> ARGS = List.of("world", 3);

    @Test
    public void runsJavaScriptJythonAndJdkFunctions() {
        assertEquals("hello world 6", ScriptEngineManager.executeScript("JavaScript", JS, "hello", ARGS));
        // The Python results are compared through toString, so only their text has to match.
        assertEquals("hello world 6", ScriptEngineManager.executeScript("Jython",
                new ByteArrayInputStream(PY.getBytes(StandardCharsets.UTF_8)), "hello", ARGS).toString());
        assertEquals("hello world 6", ScriptEngineManager.executeScript("JDK-python", PY, "hello", ARGS).toString());
        // The engine names here are lower-case, while the calls above use mixed case, so engine
        // lookup must ignore case.
        ScriptEngineManager.getScriptEngine("javascript").verify(JS, new String[] { "hello" });
        ScriptEngineManager.getScriptEngine("jython").verify(PY, new String[] { "hello" });
    }

    @Test
    public void callingOrVerifyingAFunctionTheScriptDoesNotDefineIsReported() {
        assertFails(ExceptionCode.SCRIPT_NO_SUCH_METHOD,
                () -> ScriptEngineManager.executeScript("JavaScript", JS, "goodbye", ARGS));
        assertFails(ExceptionCode.SCRIPT_NO_SUCH_METHOD,
                () -> ScriptEngineManager.getScriptEngine("JavaScript").verify(JS, new String[] { "hello", "goodbye" }));
        // Jython reports an undefined function as SCRIPT_ERROR, not SCRIPT_NO_SUCH_METHOD.
        assertFails(ExceptionCode.SCRIPT_ERROR, () -> ScriptEngineManager.executeScript("Jython", PY, "goodbye", ARGS));
    }

    private static void assertFails(ExceptionCode expected, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // does not throw fails the test.
            fail("no " + expected);
        } catch (EngineRuntimeException e) {
            // assertSame requires the very same code constant.
            assertSame(expected, e.getExceptionCode());
        }
    }
}
