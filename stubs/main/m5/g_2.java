// Stand-in for the Flutter binary reply: hands an encoded answer back to the Dart side.
package m5;

public interface g_2 {
    void a(Object encoded);
}
