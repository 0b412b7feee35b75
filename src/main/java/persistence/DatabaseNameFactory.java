/*
 * Supplies the database name as an injected String: get() takes a Context from the held provider
 * and passes it to the static provideDatabaseName, which delegates to StorageModule.
 */
package persistence;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseNameFactory implements Factory<String> {
  private final Provider<Context> contextProvider;

  public DatabaseNameFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    return provideDatabaseName(contextProvider.get());
  }

  public static DatabaseNameFactory create(Provider<Context> contextProvider) {
    return new DatabaseNameFactory(contextProvider);
  }

  public static String provideDatabaseName(Context context) {
    // A null name from StorageModule.databaseName throws NullPointerException with this message
    // instead of being returned.
    return Preconditions.checkNotNull(StorageModule.databaseName(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
