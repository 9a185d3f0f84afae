/*
 * Builds a macaroon with one first-party and one third-party caveat, writes it in the V1 format,
 * prints the encoded string, then reads that string back and prints each field so the round trip
 * can be seen.
 */
package org.braledex.macaroons;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

/**
 * Writes a macaroon to the V1 format and reads it back. It lives in this package because
 * SerializationFormatV1 is package-private.
 */
public final class SerializationExample {

    public static void main(final String[] args) {
        // Text fields are stored as UTF-8 bytes. The second caveat is third-party only because it
        // is given a verifier id. The tag is eight bytes written as hex.
        Macaroon macaroon = new Macaroon("https://example.org", utf8("user-42"),
                List.of(new Macaroon.Caveat(utf8("time < 2027-01-01")),
                        new Macaroon.Caveat(utf8("user = 42"), "https://auth.example.org", utf8("vid-secret"))),
                HexFormat.of().parseHex("0f1e2d3c4b5a6978"));
        SerializationFormat format = new SerializationFormatV1();
        String data = format.serialize(macaroon);
        System.out.println(data);

        Macaroon read = format.deserialize(data);
        System.out.println("location:   " + read.getLocationHint());
        System.out.println("identifier: " + text(read.getRawIdentifier()));
        for (Macaroon.Caveat caveat : read.getCaveats()) {
            // Only a caveat that comes back with a verifier id counts as third-party, so only that
            // one prints its location and verifier id.
            System.out.println("caveat:     " + text(caveat.getIdentifier())
                    + (caveat.isThirdParty()
                    ? " (third party at " + caveat.getLocationHint() + ", vid " + text(caveat.getVerifierId()) + ")"
                    : ""));
        }
        System.out.println("signature:  " + HexFormat.of().formatHex(read.getTag()));
    }

    private static byte[] utf8(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reverses utf8, so identifiers printed here match the strings they were built from.
     */
    private static String text(final byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
