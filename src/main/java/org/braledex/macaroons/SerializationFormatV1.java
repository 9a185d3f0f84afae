/*
 * Converts a macaroon to and from text. Each field becomes a packet: four lowercase hex digits
 * giving the whole packet length, a type name, a space, the raw bytes and a newline, and the byte
 * stream is base64url encoded without padding. serialize writes location, identifier, each
 * caveat's cid (plus vid and cl for third-party caveats), then signature. deserialize reads
 * packets back in that exact order through readPacket, and rejects a wrong type, a missing
 * signature or trailing bytes. Decoding failures surface as MacaroonEncodingException.
 */
package org.braledex.macaroons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macaroon serialization format consisting of length-prefixed packet fields, base64url encoded.
 */
final class SerializationFormatV1 implements SerializationFormat {

    private static final Logger logger = LoggerFactory.getLogger(SerializationFormatV1.class);

    private static final Base64.Encoder BASE64_ENCODER =
            Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder BASE64_DECODER =
            Base64.getUrlDecoder();

    private static final String IDENTIFIER = "identifier";
    private static final String LOCATION = "location";
    private static final String CAVEAT_ID = "cid";
    private static final String VERIFIER_ID = "vid";
    private static final String CAVEAT_LOCATION = "cl";
    private static final String SIGNATURE = "signature";

    @Override
    public String serialize(final Macaroon macaroon) {

        logger.trace("Serializing macaroon for location {}", macaroon.getLocationHint());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing this stream also closes the base64 wrapper, which writes the final partial
        // group, so baos is only read after the try block ends.
        try (DataOutputStream out = new DataOutputStream(BASE64_ENCODER.wrap(baos))) {
            String location = macaroon.getLocationHint();
            // A null location is written as an empty packet and reads back as an empty string, not
            // null.
            writePacket(out, LOCATION, location == null ? new byte[0] : location.getBytes(StandardCharsets.UTF_8));
            writePacket(out, IDENTIFIER, macaroon.getRawIdentifier());
            for (Macaroon.Caveat caveat : macaroon.getCaveats()) {
                logger.trace("Serializing caveat {}", caveat);
                writePacket(out, CAVEAT_ID, caveat.getIdentifier());
                if (caveat.isThirdParty()) {
                    // A third-party caveat must carry a verifier id; the NullPointerException
                    // raised here is not caught by the IOException handler.
                    writePacket(out, VERIFIER_ID, Objects.requireNonNull(caveat.getVerifierId()));
                    writePacket(out, CAVEAT_LOCATION, caveat.getLocationHint().getBytes(StandardCharsets.UTF_8));
                }
            }
            writePacket(out, SIGNATURE, macaroon.getTag());
        } catch (IOException e) {
            throw new RuntimeException("Unable to serialize macaroon", e);
        }

        logger.trace("Macaroon has been serialized");
        // Base64url output holds only ASCII characters, so this decoding loses nothing.
        return new String(baos.toByteArray(), StandardCharsets.US_ASCII);
    }

    @Override
    public Macaroon deserialize(final String data) {

        logger.trace("Parsing macaroon");

        try (DataInputStream in =
                     new DataInputStream(BASE64_DECODER.wrap(
                             new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII))))) {
            String location = readStringPacket(in, LOCATION);
            byte[] identifier = readRawPacket(in, IDENTIFIER);
            List<Macaroon.Caveat> caveats = new ArrayList<>();
            // One packet of lookahead: the loop runs while the pending packet is a cid, and the
            // first other packet must be the signature.
            Packet packet = readPacket(in);
            while (CAVEAT_ID.equals(packet.type)) {
                byte[] caveatId = packet.data;
                packet = readPacket(in);
                // A vid right after a cid marks a third-party caveat and must be followed by cl;
                // any other packet stays pending as the next cid or the signature.
                if (VERIFIER_ID.equals(packet.type)) {
                    byte[] verifierId = packet.data;
                    String caveatLocation = readStringPacket(in, CAVEAT_LOCATION);
                    caveats.add(new Macaroon.Caveat(caveatId, caveatLocation, verifierId));
                    packet = readPacket(in);
                } else {
                    caveats.add(new Macaroon.Caveat(caveatId));
                }
            }
            logger.trace("Read caveats: {}", caveats);
            Reject.ifFalse(SIGNATURE.equals(packet.type), "Missing signature");
            byte[] tag = packet.data;
            // Requires the stream to end exactly after the signature packet.
            Reject.ifFalse(in.read() == -1, "Extra data after signature");
            logger.trace("Successfully read macaroon");
            return new Macaroon(location, identifier, caveats, tag);
        } catch (IOException e) {
            throw new MacaroonEncodingException("Unable to decode macaroon", e);
        } catch (IllegalArgumentException e) {
            throw new MacaroonEncodingException(e);
        }
    }

    private void writePacket(final DataOutputStream out, final String type, final byte[] data) throws IOException {
        logger.trace("Writing packet, type={}, length={}", type, data.length);
        // Length includes:
        // 4 character hex length
        // type
        // space
        // data
        // newline
        int len = 6 + type.length() + data.length;
        // Four hex digits cap the length, e.g. type "cid" with 10 data bytes gives 6 + 3 + 10 =
        // 19, written as "0013".
        Reject.ifFalse(len < 0x10000, "Packet too large");
        out.writeBytes(hex4(len));
        out.writeBytes(type);
        out.write(' ');
        out.write(data, 0, data.length);
        out.write('\n');
    }

    private Packet readPacket(final DataInputStream in) throws IOException {
        Packet packet = new Packet();
        int packetLen = readPacketLength(in);
        // The type and its space lie between the four length digits and the closing newline, so the
        // type read is bounded by what remains once both are taken off.
        packet.type = readPacketType(in, packetLen - 5); // Read at most this many bytes
        // Subtracts the four digits, the space, the newline and the type. For "0013cid " that is
        // 19 - 6 - 3 = 10 data bytes; the type limit keeps this non-negative.
        packet.data = new byte[packetLen - 6 - packet.type.length()];
        in.readFully(packet.data);
        Reject.ifFalse('\n' == in.readByte(), "Invalid packet format");
        return packet;
    }

    private int readPacketLength(final DataInputStream in) throws IOException {
        byte[] lenHex = new byte[4];
        in.readFully(lenHex);
        // Uppercase digits are also accepted, though writePacket emits lowercase.
        int packetLen = Integer.parseInt(new String(lenHex, StandardCharsets.US_ASCII), 16);
        logger.trace("Read packet length: {}", packetLen);
        // Six is the smallest possible packet, an empty type with empty data.
        Reject.ifFalse(packetLen >= 6 && packetLen < 0x10000, "Invalid packet size");
        return packetLen;
    }

    private String readPacketType(final DataInputStream in, final int limit) throws IOException {
        StringBuilder type = new StringBuilder();
        for (int i = 0; i < limit; i++) {
            // Each byte becomes one char, so only single-byte type names compare correctly against
            // the constants.
            char ch = (char) in.readByte();
            if (ch == ' ') {
                logger.trace("Read packet type: {}", type);
                return type.toString();
            } else {
                type.append(ch);
            }
        }
        // No space within the limit means the type ran into the data or past the packet.
        throw new IllegalArgumentException("Invalid packet format");
    }

    private String readStringPacket(final DataInputStream in, final String expectedType) throws IOException {
        return new String(readRawPacket(in, expectedType), StandardCharsets.UTF_8);
    }

    private byte[] readRawPacket(final DataInputStream in, final String expectedType) throws IOException {
        Packet packet = readPacket(in);
        Reject.ifFalse(expectedType.equals(packet.type), "Unexpected packet type - expecting " + expectedType);
        return packet.data;
    }

    private static String hex4(final int value) {
        Reject.ifFalse(value >= 0 && value < 0x10000, "value out of range");
        // Locale.ROOT keeps the digits ASCII whatever the default locale; 19 becomes "0013".
        return String.format(Locale.ROOT, "%04x", value);
    }

    /**
     * Mutable holder filled by readPacket and consumed immediately by its callers.
     */
    private static class Packet {
        String type;
        byte[] data;
    }
}
