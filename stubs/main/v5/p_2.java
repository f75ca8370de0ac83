// Stand-in for the Flutter method result: b not implemented, c error, d success.
package v5;

public interface p_2 {
    void b();

    void c(String errorCode, String errorMessage, Object errorDetails);

    void d(Object result);
}
