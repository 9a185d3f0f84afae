package org.braledex.macaroons;

/**
 * A way of writing a macaroon to a string and reading it back.
 */
interface SerializationFormat {

    String serialize(Macaroon macaroon);

    Macaroon deserialize(String data);
}
