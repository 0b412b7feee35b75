/*
 * Adapts an Android SQLiteProgram to the StatementBinder interface: each bind method and close()
 * forwards its arguments unchanged to the wrapped program, so code written against StatementBinder
 * fills the parameters of a compiled SQLite statement.
 */
package app.db;

import android.database.sqlite.SQLiteProgram;

import app.sqlite.StatementBinder;

class SqliteBinder implements StatementBinder {
    private final SQLiteProgram program;

    SqliteBinder(SQLiteProgram stmt) {
        program = stmt;
    }

    @Override
    public void bindLong(int index, long value) {
        // Indices pass through as given, so callers use SQLite's 1-based parameter numbering.
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }
}
