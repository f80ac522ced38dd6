// Stand-in for an R8-merged Kotlin companion object; only constructed.
package companions;

public final class SharedCompanion {
    public final int kind;

    public SharedCompanion(int kind) {
        this.kind = kind;
    }
}
