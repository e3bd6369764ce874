package de.beltatix.phonerset;

public class DeviceDetails {

    /**
     * True only when name, ip, port and workplace all match. dd1's name and ip must be non-null.
     */
    public static boolean compare(DeviceDetails dd1, DeviceDetails dd2) {
        return dd1.name.equals(dd2.name) && dd1.ip.equals(dd2.ip) && dd1.port == dd2.port && dd1.workplace == dd2.workplace;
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

    public boolean equals(DeviceDetails dd2) {
        return compare(this,dd2);
    }
}
