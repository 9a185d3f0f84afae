/*
 * Checks the V1 format against hand-written packets. Each packet is a four-hex-digit length that
 * counts the whole line, then a type, a space, the data and a newline, and the packet stream is
 * encoded as Base64url without padding. The tests cover writing, reading back every field,
 * refusing malformed input with an exact inner message, and the packet size limit.
 */
package org.braledex.macaroons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializationFormatV1Test {

    // The packets written out by hand, so that the format itself is checked and not only the round trip.
    private static final String PACKETS = "0017location https://x\n"
            + "0012identifier id\n"
            + "000bcid fp\n"
            + "000bcid tp\n"
            + "000avid v\n"
            + "0011cl https://y\n"
            + "0012signature sig\n";

    private final SerializationFormat format = new SerializationFormatV1();

    @Test
    void serializeWritesLengthPrefixedPacketsInBase64url() {
        Macaroon macaroon = new Macaroon("https://x", bytes("id"),
                List.of(new Macaroon.Caveat(bytes("fp")), new Macaroon.Caveat(bytes("tp"), "https://y", bytes("v"))),
                bytes("sig"));
        assertEquals(encode(PACKETS), format.serialize(macaroon));

        Macaroon noLocation = new Macaroon(null, bytes("id"), List.of(), bytes("sig"));
        // A null location is still written, as an empty location packet of 0x0e, 14 bytes.
        assertEquals(encode("000elocation \n0012identifier id\n0012signature sig\n"), format.serialize(noLocation));
    }

    @Test
    void deserializeReadsBackEveryField() {
        Macaroon macaroon = format.deserialize(encode(PACKETS));

        assertEquals("https://x", macaroon.getLocationHint());
        assertArrayEquals(bytes("id"), macaroon.getRawIdentifier());
        assertArrayEquals(bytes("sig"), macaroon.getTag());
        assertEquals(2, macaroon.getCaveats().size());
        Macaroon.Caveat firstParty = macaroon.getCaveats().get(0);
        assertArrayEquals(bytes("fp"), firstParty.getIdentifier());
        assertFalse(firstParty.isThirdParty());
        // A first-party caveat comes back with a null location hint, not an empty one.
        assertNull(firstParty.getLocationHint());
        Macaroon.Caveat thirdParty = macaroon.getCaveats().get(1);
        assertArrayEquals(bytes("tp"), thirdParty.getIdentifier());
        assertTrue(thirdParty.isThirdParty());
        assertEquals("https://y", thirdParty.getLocationHint());
        assertArrayEquals(bytes("v"), thirdParty.getVerifierId());
    }

    @Test
    void deserializeRejectsMalformedInput() {
        // A type that leaves no byte for the newline must not reach the data length computation.
        assertRejected(encode("0006a \n"), "Invalid packet format");
        // The input ends on an identifier packet after the caveats, and no signature packet is
        // ever reached.
        assertRejected(encode("0017location https://x\n0012identifier id\n000bcid fp\n0012identifier id\n"),
                "Missing signature");
        // A single byte after the signature packet must be refused, not ignored.
        assertRejected(encode(PACKETS + "x"), "Extra data after signature");
        // Packets must come in a fixed order, with location first.
        assertRejected(encode("0012identifier id\n0017location https://x\n"),
                "Unexpected packet type - expecting location");
        // The declared size 5 is larger than the four bytes present.
        assertRejected(encode("0005"), "Invalid packet size");
        // The characters '+' and '/' are outside the Base64url alphabet, so the decoding failure
        // must also surface as MacaroonEncodingException.
        assertThrows(MacaroonEncodingException.class, () -> format.deserialize("a+b/"));
    }

    @Test
    void serializeRejectsPacketLongerThanFourHexDigits() {
        // An identifier of 65536 bytes makes its packet 4 + 10 + 1 + 65536 + 1 = 65552 bytes. That
        // is beyond 0xffff, the most four hex digits can state.
        Macaroon macaroon = new Macaroon("", new byte[0x10000], List.of(), bytes("sig"));
        assertThrows(IllegalArgumentException.class, () -> format.serialize(macaroon));
    }

    private void assertRejected(final String data, final String reason) {
        MacaroonEncodingException e = assertThrows(MacaroonEncodingException.class, () -> format.deserialize(data));
        // The reason is checked on the cause, because the deserializer wraps the inner failure.
        assertEquals(reason, e.getCause().getMessage());
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(final String packets) {
        // Uses the same alphabet as the format, Base64url without padding, so the hand-written
        // packets decode as the format expects.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(packets));
    }
}
