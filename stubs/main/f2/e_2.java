// Stand-in for the Flutter restoration channel: d holds the restoration data.
package f2;

public class e_2 {
    public byte[] d;
}
