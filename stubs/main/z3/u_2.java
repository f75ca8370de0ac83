// Stand-in for the listenable future: cancel comes from CompletableFuture.
package z3;

import java.util.concurrent.CompletableFuture;

public class u_2 extends CompletableFuture<Object> {
}
