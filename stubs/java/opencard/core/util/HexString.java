/* Stand-in for OpenCard Framework's opencard.core.util.HexString: only dump(byte[]), a hex dump used in logs. */
package opencard.core.util;

public class HexString {
    public static String dump(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) sb.append(String.format(i % 16 == 15 ? "%02X\n" : "%02X ", data[i]));
        return sb.toString();
    }
}
