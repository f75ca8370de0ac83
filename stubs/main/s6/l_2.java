// Stand-in for the Kotlin one-argument function.
package s6;

public interface l_2 {
    Object g(Object it);
}
