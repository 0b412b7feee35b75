/*
 * Parses a JavaScript string with the Rhino parser and collects the text of every Name node in its
 * syntax tree into a set. Both methods walk the tree the same way; the second also returns null at
 * once for null or empty input.
 */
package app.util;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

public class ScriptNameExtractor {

    public static Set<String> extractVariableNames(String script) {
        try {
            final Set<String> variableNames = new HashSet<String>();
            // The source name and start line only label parse errors; a syntax error throws and
            // the method returns null instead of a set.
            AstRoot node = new Parser().parse(script, "<cmd>", 1);
            node.visit(new NodeVisitor() {
                @Override
                public boolean visit(AstNode astNode) {
                    if(astNode instanceof Name){
                        variableNames.add(astNode.getString());
                    }
                    // Returning true makes the visitor descend into children, so names inside
                    // nested expressions are collected too, e.g. x = y + 1 gives x and y.
                    return true;
                }
            });
            return variableNames;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public static Set<String> extractVariableNamesSafe(String script) {
        if ((script == null) || (script.length() == 0 )) { return null;}
        try {
            final Set<String> variableNames = new HashSet<String>();
            AstRoot node = new Parser().parse(script, "<cmd>", 1);
            node.visit(new NodeVisitor() {
                @Override
                public boolean visit(AstNode astNode) {
                    if(astNode instanceof Name){
                        variableNames.add(astNode.getString());
                    }
                    return true;
                }
            });
            return variableNames;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
