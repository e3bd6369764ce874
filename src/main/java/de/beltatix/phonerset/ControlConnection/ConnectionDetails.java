package de.beltatix.phonerset.ControlConnection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

public final class ConnectionDetails {
    public String ip;
    public int port;
    public InetAddress address;

    public static boolean is_valid(ConnectionDetails connectionDetails) {
        return connectionDetails != null
                && connectionDetails.ip != null && !Objects.equals(connectionDetails.ip, "0.0.0.0")
                && connectionDetails.port > 0 && connectionDetails.port < 65536;
    }

    public ConnectionDetails(InetAddress inetAddress, Integer port) {
        this.address = inetAddress;
        try {
            this.ip = inetAddress.getHostAddress();
        } catch (NullPointerException e) {
            this.ip = "0.0.0.0";
        }
        // A null Integer port throws a NullPointerException while it is unboxed.
        this.port = port;
    }

    public ConnectionDetails(String ip, Integer port) {
        // getByName does a lookup for host names, so this can block. On failure, ip and address
        // stay null and port stays 0, which is_valid rejects.
        try {
            this.address = InetAddress.getByName(ip);
            this.ip = address.getHostAddress();
            this.port = port;
        } catch (UnknownHostException e) {
            // value remains null
        }
    }

    @Override
    public String toString() {
        return String.format("%s:%d", ip, port);
    }

    public boolean is_valid() {
        return ConnectionDetails.is_valid(this);
    }
}
