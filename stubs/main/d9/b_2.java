// Stand-in for the logging facade's tree: a is the logger.
package d9;

public final class b_2 {
    public static final b_2 a = new b_2();
}
