/*
 * Parses one database connection from a received message: a little-endian parameter word, four
 * strings for server, database, user and properties, and an encoded password after them. The entry
 * counts as active only when the active bit is set and it is an SQL database.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.PhonerCommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class PhonelightDatabaseInformation extends PhonelightReceiveMessage {
    public int databaseIdx;
    public boolean isActive;
    public String server;
    public String database;
    public String user;
    public String properties;
    public String password;
    public int autoLockDataPeriod;
    public boolean useContentFilter;
    public int databaseParameters;

    public PhonelightDatabaseInformation(ByteBuffer packet, int softwareApplication) {
        super(packet);
        // The parameter word at offset 5 is little-endian, and the buffer is switched back to
        // big-endian before the strings are read; the change is made on the caller's buffer, which
        // is left big-endian.
        packet.order(ByteOrder.LITTLE_ENDIAN);
        long databaseParameters = Integer.toUnsignedLong(packet.getInt(packet.position() + 5));

        // Example: 0xA0000005 has 2 in bits 28 to 30 and bit 31 set, so it is an active SQL
        // database with an auto lock period of 5 from the low 9 bits; bit 13 holds the content
        // filter flag.
        boolean isSqlDatabase = (softwareApplication == PhonerCommands.DEVICE.THIPPRO
                                 || softwareApplication == PhonerCommands.DEVICE.MAGIC_CORE
                                 || ((databaseParameters >> 28) & 0x7) == 2); // two is SQL database
        boolean isActive = (databaseParameters >> 31 & 0x1) > 0;
        boolean useContentFilter = (databaseParameters >> 13 & 0x1) > 0;
        int autoLockDataPeriod = (int) (databaseParameters & 0x01ff);

        packet.order(ByteOrder.BIG_ENDIAN);

        // Read server, database, user and properties
        List<String> dbCredentials = Arrays.asList(new String[4]);
        int strlen = 2 + this.readStrings(packet, packet.position() + 9, dbCredentials);

        // Packet with encrypted password is succeeding
        this.databaseIdx = packet.get(packet.position() + 4);

        this.isActive = isActive && isSqlDatabase;
        this.server = dbCredentials.get(0);
        this.database = dbCredentials.get(1);
        this.user = dbCredentials.get(2);
        this.properties = dbCredentials.get(3);
        // The password offset is the string length returned by readStrings plus 2 plus 5, counted
        // from the buffer position.
        this.password = decryptPasswords(packet, strlen + 5);
        this.autoLockDataPeriod = autoLockDataPeriod;
        this.useContentFilter = useContentFilter;
        this.databaseParameters = (int) databaseParameters;
    }

    // Decryption algorithm
    private static String decryptPasswords(ByteBuffer packet, int length) {
        ByteBuffer packed = packet.slice();
        byte even_sum;
        byte [] convert_bytes = new byte[packed.get(length + 2)];
        byte odd_sum = even_sum = 0;
        // The key is the sum of the bytes at indices 3, 5, … up to the offset minus the sum at 4,
        // 6, …, in wrapping byte arithmetic; the step ((key >> 2) & 7) | 1 is always odd, from 1
        // to 7.
        for(int i = 3; i <= length; i += 2) {
            byte summand = packed.get(i);
            even_sum += summand;
        }
        for (int i = 4; i <= length; i += 2) {
            byte summand = packed.get(i);
            odd_sum += summand;
        }
        byte total_sum = (byte) (even_sum - odd_sum);
        final byte incrementation_xor_value = (byte) (total_sum >> 2 & 7 | 1);
        int pos;
        // The byte at offset + 2 gives the password length; each password byte from offset + 3 on
        // is XORed with the key, which then grows by the step.
        for(int i=0; i < convert_bytes.length; ++i){
            pos = length + 3 + i; // 0x03 == 3
            convert_bytes[i] = (byte) (Byte.toUnsignedInt(packed.get(pos)) ^ total_sum);
            total_sum += incrementation_xor_value;
        }
        return new String(convert_bytes);
    }
}
