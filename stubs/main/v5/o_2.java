// Stand-in for the Flutter method call handler.
package v5;

import app.channel.ResultWrapper;

public interface o_2 {
    void G(n_2 call, ResultWrapper result);
}
