package operation;

import o8.l_2;

/**
 * An AckUserWriteOperation represents the server's acknowledgement of our user write at a specific
 * path. The affected tree marks the paths that the write covers.
 */
public class AckUserWriteOperation extends Operation {

    private final boolean revert;
    private final r8.d_2<Boolean> affectedTree;

    public AckUserWriteOperation(l_2 path, r8.d_2<Boolean> affectedTree, boolean revert) {
        super(OperationType.AckUserWrite, OperationSource.USER, path);
        this.affectedTree = affectedTree;
        this.revert = revert;
    }

    /**
     * A non-empty path must lead to childKey, which the check enforces. With an empty path, a
     * value at this level covers every child. Otherwise only the part of the affected tree under
     * childKey carries over.
     */
    @Override
    public Operation operationForChild(w8.b_2 childKey) {
        if(!this.path.isEmpty()) {
            r8.l_2.g(this.path.F().equals(childKey), "operationForChild called for unrelated child.");
            return new AckUserWriteOperation(this.path.I(), this.affectedTree, this.revert);
        } else if(this.affectedTree.getValue() != null) {
            // A value here may not overlap deeper entries, so the whole operation applies
            // unchanged to any child.
            r8.l_2.g(this.affectedTree.v().isEmpty(), "affectedTree should not have overlapping affected paths.");
            // All child locations are affected as well; just return same operation.
            return this;
        } else {
            r8.d_2<Boolean> childTree = this.affectedTree.F(new l_2(childKey));
            // The child operation keeps the same revert flag.
            return new AckUserWriteOperation(l_2.D(), childTree, this.revert);
        }
    }

    @Override
    public String toString() {
        return String.format("AckUserWrite { path=%s, revert=%s, affectedTree=%s }", getPath(), this.revert, this.affectedTree);
    }

    public r8.d_2<Boolean> getAffectedTree() {
        return this.affectedTree;
    }

    public boolean isRevert() {
        return this.revert;
    }
}
