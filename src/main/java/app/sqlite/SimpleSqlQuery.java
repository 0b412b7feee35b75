/*
 * Wraps an SQL string and its argument array as a SupportSQLiteQuery. When the database calls
 * bindTo, the arguments go through bindAll, which walks them in order, and bindValue turns each
 * Java value into the matching typed bind call. bindAll is public and static, so other code can
 * bind an argument array to any SupportSQLiteProgram the same way.
 */
package app.sqlite;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class SimpleSqlQuery implements SupportSQLiteQuery {
    private final String query;
    private final Object[] args;

    public SimpleSqlQuery(String query, Object[] args) {
        this.query = query;
        this.args = args;
    }

    /**
     * Float and Double both bind as double. Long, Integer, Short and Byte all widen to long.
     * Boolean is stored as a long: true at index 3 binds 1 at 3. A value of any other type throws
     * IllegalArgumentException.
     */
    private static void bindValue(SupportSQLiteProgram binder, int index, Object value) {
        if (value == null) {
            binder.bindNull(index);
        } else if (value instanceof byte[]) {
            binder.bindBlob(index, (byte[]) value);
        } else if (value instanceof Float) {
            binder.bindDouble(index, (Float) value);
        } else if (value instanceof Double) {
            binder.bindDouble(index, (Double) value);
        } else if (value instanceof Long) {
            binder.bindLong(index, (Long) value);
        } else if (value instanceof Integer) {
            binder.bindLong(index, (Integer) value);
        } else if (value instanceof Short) {
            binder.bindLong(index, (Short) value);
        } else if (value instanceof Byte) {
            binder.bindLong(index, (Byte) value);
        } else if (value instanceof String) {
            binder.bindString(index, (String) value);
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            binder.bindLong(index, bool ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + value + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte," +
                    " string");
        }
    }

    /**
     * A null array binds nothing. The pre-increment gives the first argument index 1, so {"a", 5}
     * binds "a" at 1 and 5L at 2.
     */
    public static void bindAll(SupportSQLiteProgram binder, Object[] args) {
        if (args == null) {
            return;
        }

        // SQL bind indexes are 1-based
        int index = 0;
        for (Object arg : args) {
            bindValue(binder, ++index, arg);
        }
    }

    /**
     * With null arguments, bindTo binds nothing and getArgCount returns 0.
     */
    public SimpleSqlQuery(String query) {
        this(query, null);
    }

    @Override
    public void bindTo(SupportSQLiteProgram binder) {
        bindAll(binder, args);
    }

    @Override
    public int getArgCount() {
        // Null arguments count as zero, matching bindAll, which binds nothing for null.
        return args == null ? 0 : args.length;
    }

    @Override
    public String getSql() {
        return query;
    }
}
