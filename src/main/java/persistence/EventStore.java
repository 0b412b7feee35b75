package persistence;

import transport.TransportContext;
import transport.TransportEvent;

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
  StoredEvent persist(TransportContext context, TransportEvent event);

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
  Iterable<StoredEvent> loadEvents(TransportContext transportContext);

  /**
   * Stores the next request time for the context, in milliseconds as the parameter name states.
   */
  void updateNextRequestTime(
      final TransportContext transportContext, final long nextRequestTimeMillis);

  /** Deletes events from storage when given an iterable of events */
  void delete(Iterable<StoredEvent> events);

  /**
   * Records a failure for every event in the event list
   *
   * @param list represents the events that failed
   */
  void recordFailure(Iterable<StoredEvent> list);
}
