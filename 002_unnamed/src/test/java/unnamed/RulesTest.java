/*
 * Checks static rules with boundary values: which error codes ErrorKinds puts in its connection,
 * server and redirect kinds; how ServiceResponse parses name=value reply lines and decides on an
 * error; ImeiNormalizer keeping digits; and ByteCodec padding a key to eight-byte blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the song app's error boxes, config reply, identity and service key rest on.
 */
public class RulesTest {

    @Test
    public void errorCodesFallIntoTheirKinds() {
        // Connection errors are exactly 1001 to 1003; the neighbours 1000 and 1004 are checked as
        // unclassified below.
        for (int code : new int[] { 1001, 1002, 1003 }) {
            assertTrue(ErrorKinds.isConnectionError(code));
            assertFalse(ErrorKinds.isServerError(code) || ErrorKinds.hasRedirect(code));
        }
        // Both ends of the two server-error ranges, 500 to 599 and 2000 to 2999.
        for (int code : new int[] { 500, 599, 2000, 2999 }) {
            assertTrue(ErrorKinds.isServerError(code));
            assertFalse(ErrorKinds.isConnectionError(code) || ErrorKinds.hasRedirect(code));
        }
        assertTrue(ErrorKinds.hasRedirect(300) && ErrorKinds.hasRedirect(399));
        // 401/403 and 404 stay unclassified (the app re-registers once); so do the codes just outside each range
        for (int code : new int[] { 299, 400, 401, 403, 404, 499, 600, 1000, 1004, 1201, 1999, 3000, -1 }) {
            assertFalse(String.valueOf(code), ErrorKinds.isConnectionError(code)
                    || ErrorKinds.isServerError(code) || ErrorKinds.hasRedirect(code));
        }
    }

    @Test
    public void configReplyLinesSplitAtTheFirstEqualsWithLowerCaseNames() {
        // The reply mixes CRLF and LF endings; "Service" must be found as "service", a line
        // without "=" and one with an empty name add nothing, and the value after the first "=" is
        // kept whole even when it has more "=" signs.
        ServiceResponse reply = new ServiceResponse(
                "Service=recog\r\nguid=6b1f0c2e-9a4d-3c55-8e21-7f0a3b9c4d12\r\nmessageok=1 + 1 = 2\nno equals sign\n=orphan\nupgrade=");
        assertEquals("recog", reply.getField("service"));
        assertEquals("6b1f0c2e-9a4d-3c55-8e21-7f0a3b9c4d12", reply.getField("guid"));
        assertEquals("1 + 1 = 2", reply.getField("messageok"));
        // An empty value gives an empty string, not null.
        assertEquals("", reply.getField("upgrade"));
        assertNull(reply.getField("messageko"));
        assertNull(reply.getField(""));
        assertFalse(reply.isError());
    }

    @Test
    public void aReplyIsAnErrorOnlyWithANonZeroErrorField() {
        ServiceResponse error = new ServiceResponse("error=2001\nerrormessage=unknown service\n");
        assertTrue(error.isError());
        assertEquals(2001, error.getErrorCode());
        assertEquals("unknown service", error.getErrorMessage());

        // "error=0" is not an error, but a non-numeric error value is one, and its code reads as
        // 0.
        assertFalse(new ServiceResponse("error=0\nservice=recog").isError());
        assertTrue(new ServiceResponse("error=busy").isError());
        assertEquals(0, new ServiceResponse("error=busy").getErrorCode());
    }

    @Test
    public void imeiKeepsOnlyItsDigits() {
        // Dashes are dropped; input with no digits, or null, gives null.
        assertEquals("352099001761481", ImeiNormalizer.normalize("35-209900-176148-1"));
        assertNull(ImeiNormalizer.normalize("unknown"));
        assertNull(ImeiNormalizer.normalize(null));
    }

    @Test
    public void theServiceKeyIsPaddedToWholeBlocksOfEightBytes() {
        // Three bytes are padded up to one block of eight.
        assertEquals(8, ByteCodec.toBytes("KEY").length);
        // nine characters, ten bytes in a multi-byte default charset
        assertEquals(0, ByteCodec.toBytes("SCHL\u00dcSSEL").length % 8);
    }
}
