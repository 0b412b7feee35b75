/*
 * Narrows a multi-path merge to one child key as an operation passes down a tree. A merge with a
 * non-empty path keeps its children and moves to a shorter path, and one with an empty path splits
 * its children by key.
 */
package operation;

import o8.l_2;

/**
 * A Merge operation represents an update to multiple paths.
 */
public class MergeOperation extends Operation {

    private final o8.b_2 children;

    public MergeOperation(OperationSource source, l_2 path, o8.b_2 children) {
        super(OperationType.Merge, source, path);
        this.children = children;
    }

    @Override
    public Operation operationForChild(w8.b_2 childKey) {
        if(this.path.isEmpty()) {
            o8.b_2 childTree = this.children.n(new l_2(childKey));
            // No entry under the key yields null; a child tree whose D() is non-null becomes an
            // overwrite of that value; anything else stays a merge of the narrower children.
            if(childTree.isEmpty()) {
                return null;
            } else if(childTree.D() != null) {
                return new OverwriteOperation(this.source, l_2.D(), childTree.D());
            } else {
                return new MergeOperation(this.source, l_2.D(), childTree);
            }
        } else {
            if(this.path.F().equals(childKey)) {
                return new MergeOperation(this.source, this.path.I(), this.children);
            } else {
                // Any key other than this.path.F() gets null, so callers must handle a null
                // result.
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Merge { path=%s, source=%s, children=%s }", getPath(), getSource(), this.children);
    }

    public o8.b_2 getChildren() {
        return this.children;
    }
}
