/*
 * Narrows an overwrite to one child key. With an empty path, the snapshot is replaced by its j
 * result for that key; otherwise the snapshot is kept and the path becomes this.path.I().
 */
package operation;

import o8.l_2;

import w8.n_2;

/**
 * An overwrite operation represents an overwrite at a specific path.
 */
public class OverwriteOperation extends Operation {

    private final n_2 snapshot;

    public OverwriteOperation(OperationSource source, l_2 path, n_2 snapshot) {
        super(OperationType.Overwrite, source, path);
        this.snapshot = snapshot;
    }

    @Override
    public Operation operationForChild(w8.b_2 childKey) {
        if(this.path.isEmpty()) {
            return new OverwriteOperation(this.source, l_2.D(), this.snapshot.j(childKey));
        } else {
            // Unlike a merge, this never returns null and does not compare childKey with the path.
            return new OverwriteOperation(this.source, this.path.I(), this.snapshot);
        }
    }

    @Override
    public String toString() {
        return String.format("Overwrite { path=%s, source=%s, snapshot=%s }", getPath(), getSource(), this.snapshot);
    }

    public n_2 getSnapshot() {
        return this.snapshot;
    }
}
