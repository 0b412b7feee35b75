package persistence;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.io.Closeable;

/**
 * Closeable, so the store should be closed when no longer used.
 */
public interface EventStore extends Closeable {

  /**
   * Persists the event.
   *
   * @param context the transport context of the event
   * @param event the event being persisted
   */
  PersistedEvent persist(TransportContext context, EventInternal event);

  /**
   * Return the number of events in the storage.
   *
   * @return number of events in the storage
   */
  int getEventCount();

  /**
   * Gets the stored transport contexts.
   *
   * @return iterable of the transport contexts
   */
  Iterable<TransportContext> getTransportContexts();

  /**
   * Reports whether any event is stored under the given transport context.
   */
  boolean hasEvents(TransportContext transportContext);

  /**
   * Gets the next request time for a destination provided the transport context
   *
   * @param transportContext the transport context of the destination
   * @return long representing the next request time
   */
  long getNextRequestTime(TransportContext transportContext);

  /**
   * Returns a list of events under a given transportContext.
   *
   * @return an iterable list
   */
  Iterable<PersistedEvent> loadEvents(TransportContext transportContext);

  /**
   * Stores the next request time for the context, in milliseconds as the parameter name states.
   */
  void updateNextRequestTime(
      final TransportContext transportContext, final long nextRequestTimeMillis);

  /** Deletes events from storage when given an iterable of events */
  void delete(Iterable<PersistedEvent> events);

  /**
   * Records a failure for every event in the event list
   *
   * @param list represents the events that failed
   */
  void recordFailure(Iterable<PersistedEvent> list);
}
