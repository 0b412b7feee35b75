package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.Closeable;
import java.util.List;

/**
 * Query and transaction operations over one database. A SupportSQLiteQuery such as SimpleSqlQuery
 * supplies the SQL and binds its own arguments.
 */
public interface SqlDatabase extends Closeable {
    void execute(String sql, Object[] bindArgs);
    Cursor rawQuery(String sql);
    Cursor query(SupportSQLiteQuery idSet);
    boolean inTransaction();
    void beginTransaction();
    void endTransaction();
    void setTransactionSuccessful();
    String getPath();
    boolean isOpen();
    List<Pair<String, String>> getAttachedDbs();
    void executeSql(String sql);
    Cursor query(SupportSQLiteQuery idSet, CancellationSignal cancellationSignal);
    SupportSQLiteStatement compileStatement(String sql);
}
