package org.braledex.macaroons;

import java.util.List;

/**
 * A bearer credential: a location hint, an identifier, caveats and a signature (tag). A plain
 * holder of what it is given; signing and verifying are not done here.
 */
public final class Macaroon {

    private final String location;
    private final byte[] identifier;
    private final List<Caveat> caveats;
    private final byte[] tag;

    public Macaroon(final String location, final byte[] identifier, final List<Caveat> caveats, final byte[] tag) {
        this.location = location;
        this.identifier = identifier;
        this.caveats = caveats;
        this.tag = tag;
    }

    public String getLocationHint() {
        return location;
    }

    public byte[] getRawIdentifier() {
        return identifier;
    }

    public List<Caveat> getCaveats() {
        return caveats;
    }

    public byte[] getTag() {
        return tag;
    }

    /**
     * A caveat: first-party when it has only an identifier, third-party when it also names the
     * location and verifier id of the party that discharges it.
     */
    public static final class Caveat {

        private final byte[] identifier;
        private final String locationHint;
        private final byte[] verifierId;

        public Caveat(final byte[] identifier) {
            this(identifier, null, null);
        }

        public Caveat(final byte[] identifier, final String locationHint, final byte[] verifierId) {
            this.identifier = identifier;
            this.locationHint = locationHint;
            this.verifierId = verifierId;
        }

        public byte[] getIdentifier() {
            return identifier;
        }

        public String getLocationHint() {
            return locationHint;
        }

        public byte[] getVerifierId() {
            return verifierId;
        }

        // The verifier id is what only a third-party caveat carries, so it alone decides.
        public boolean isThirdParty() {
            return verifierId != null;
        }
    }
}
