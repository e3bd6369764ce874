package de.beltatix.phonerset;

public class DeviceDetails {

    /**
     * True only when name, ip, port and workplace all match. first.name and first.ip must be non-null.
     */
    public static boolean compare(DeviceDetails first, DeviceDetails second) {
        return first.name.equals(second.name) && first.ip.equals(second.ip) && first.port == second.port && first.workplace == second.workplace;
    }

    public DeviceDetails(String name, String ip, int port, int workplace) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.workplace = workplace;
    }

    public String name;
    public String ip;
    public int workplace;
    public int port;

    public boolean equals(DeviceDetails other) {
        return compare(this,other);
    }
}
