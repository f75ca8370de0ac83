// Stand-in for the Kotlin continuation.
package d7;

public interface h_2 {
    void resumeWith(Object result);
}
