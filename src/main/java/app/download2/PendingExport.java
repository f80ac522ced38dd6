/*
 * Value pairing the file being exported with the reply channel that must receive the outcome.
 * Equality, hashing and the debug string are all built from these two fields.
 */
package app.download2;

import java.io.File;

import app.channel2.ReplyChannel;
import kotlin.jvm.internal.Intrinsics;

public final class PendingExport {

    public final File file;

    public final ReplyChannel result;

    public PendingExport(File file, ReplyChannel replyChannel) {
        this.file = file;
        this.result = replyChannel;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingExport)) {
            return false;
        }
        PendingExport pendingExport = (PendingExport) obj;
        // The file is compared through Intrinsics.areEqual, while result uses its own equals, so
        // result must be non-null. hashCode combines the same two fields as the file hash times 31
        // plus the result hash.
        return Intrinsics.areEqual(this.file, pendingExport.file) && this.result.equals(pendingExport.result);
    }

    @Override
    public final int hashCode() {
        return (this.file.hashCode() * 31) + this.result.hashCode();
    }

    @Override
    public final String toString() {
        return "Pending(file=" + this.file + ", result=" + this.result + ")";
    }
}
