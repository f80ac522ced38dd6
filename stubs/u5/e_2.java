// Stands in for an R8-merged kotlin.jvm.internal.FunctionReferenceImpl subclass (a bound function
// reference such as MainActivity::refreshDownloadSources). The last constructor argument is R8's
// merge selector; equality and hashing are FunctionReferenceImpl's (owner, name, signature, receiver).
package u5;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class e_2 extends FunctionReferenceImpl {
    public final int kind;

    public e_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }
}
