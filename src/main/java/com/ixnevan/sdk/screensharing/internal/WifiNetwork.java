/*
 * Holds one Wi-Fi network as an id, an SSID, a security type and an optional password, all fixed
 * at construction.
 */
package com.ixnevan.sdk.screensharing.internal;

public class WifiNetwork {

    /**
     * The password is null with this constructor.
     */
    public WifiNetwork(int networkId, String ssid, WifiField.Security encryption) {
        this(networkId, ssid, encryption, null);
    }

    public WifiNetwork(int id, String ssid, WifiField.Security enc, String pwd) {
        this.networkId = id;
        this.ssid = ssid;
        this.encryption = enc;
        this.password = pwd;
    }

    public final int getNetworkId() {
        return networkId;
    }

    public final String getSsid() {
        return ssid;
    }

    public final WifiField.Security getEncryption() {
        return encryption;
    }

    public final String getPassword() {
        return password;
    }

    /**
     * The password is not compared, so two objects for the same network with different passwords
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiNetwork)) {
            return false;
        }
        WifiNetwork n = (WifiNetwork) o;
        boolean equals = networkId == n.networkId;
        equals &= ssid == null && n.ssid == null || ssid != null && ssid.equals(n.ssid);
        equals &= encryption == n.encryption;
        return equals;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with a multiplier of 31 and ignores the password. For
        // example, id 1 with null ssid and null encryption gives (17+1)*31*31 = 17298.
        int hashCode = 17;
        hashCode += networkId;
        hashCode *= 31;
        hashCode += ssid != null ? ssid.hashCode() : 0;
        hashCode *= 31;
        // A null encryption hashes to 0, as equals accepts a null encryption.
        hashCode += encryption != null ? encryption.hashCode() : 0;

        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        // Prints the password itself, or '' when it is null.
        sb.append('(').append("id=").append(networkId).append(", ssid=").append(ssid).append(", encryption=")
                .append(encryption).append(", pwd=").append(password != null ? password : "''").append(')');
        return sb.toString();
    }

    private final int networkId;
    private final String ssid;
    private final WifiField.Security encryption;
    private final String password;

}
