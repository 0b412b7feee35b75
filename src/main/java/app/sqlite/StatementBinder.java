/*
 * Typed bind calls by index on a statement that must be closed after use.
 */
package app.sqlite;

import java.io.Closeable;

public interface StatementBinder extends Closeable {
    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindNull(int i);

    void bindString(int index, String value);

    void bindDouble(int index, double value);
}
